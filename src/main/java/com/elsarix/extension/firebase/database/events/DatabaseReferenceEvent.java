/*
 * Holds the event names for value, write, single-read and transaction outcomes, and builds their
 * JSON payloads. Each builder has an overload without a transaction identifier that passes null,
 * which leaves the "tid" key out. Every builder returns "{}" if building fails.
 */
package com.elsarix.extension.firebase.database.events;

import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.google.firebase.database.DataSnapshot;

import org.json.JSONObject;

public class DatabaseReferenceEvent
{
	
	final public static String TAG                      = DatabaseReferenceEvent.class.getSimpleName();
	
	public final static String VALUE_CHANGED            = "dbref:value:changed";
	public final static String VALUE_CHANGED_ERROR      = "dbref:value:changed:error";
	public final static String SET_VALUE_COMPLETE       = "dbref:setvalue:complete";
	public final static String SET_VALUE_ERROR          = "dbref:setvalue:error";
	public final static String REMOVE_VALUE_COMPLETE    = "dbref:removevalue:complete";
	public final static String REMOVE_VALUE_ERROR       = "dbref:removevalue:error";
	public final static String UPDATE_CHILDREN_COMPLETE = "dbref:updatechildren:complete";
	public final static String UPDATE_CHILDREN_ERROR    = "dbref:updatechildren:error";
	public final static String ONCE_COMPLETE            = "dbref:once:complete";
	public final static String ONCE_ERROR               = "dbref:once:error";
	public final static String TRANSACTION_COMPLETE     = "dbref:transaction:complete";
	public final static String TRANSACTION_ERROR        = "dbref:transaction:error";
	
	
	/* Utility functions */
	
	public static String formatForEvent( String id )
	{
		// For example, formatForEvent("ref1") yields an object holding only "id":"ref1".
		return formatForEvent( id, null );
	}
	
	/**
	 * Adds "tid" only when a transaction identifier is given, so plain reference operations and
	 * transactions share one payload shape.
	 */
	public static String formatForEvent( String id, String transactionIdentifier )
	{
		try
		{
			JSONObject dbref = new JSONObject();
			dbref.put( "id", id );
			if (transactionIdentifier != null)
			{
				dbref.put( "tid", transactionIdentifier );
			}
			
			return dbref.toString();
		}
		catch (Exception e) {}
		
		return "{}";
	}
	
	public static String formatForErrorEvent( String id, int errorCode, String errorDescription )
	{
		return formatForErrorEvent( id, null, errorCode, errorDescription );
	}
	
	/**
	 * Used by TransactionController both for Firebase errors and for a transaction that ended
	 * uncommitted, where it passes code -1 and "aborted".
	 */
	public static String formatForErrorEvent( String id, String transactionIdentifier, int errorCode, String errorDescription )
	{
		try
		{
			JSONObject dbref = new JSONObject();
			dbref.put( "id", id );
			if (transactionIdentifier != null)
			{
				dbref.put( "tid", transactionIdentifier );
			}
			dbref.put( "errorCode", errorCode );
			dbref.put( "errorDescription", errorDescription );
			return dbref.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
	
	
	public static String formatSnapshotForEvent( String id, DataSnapshot snapshot )
	{
		return formatSnapshotForEvent( id, null, snapshot );
	}
	
	/**
	 * The snapshot is converted by JSONUtils.snapshotToJson and placed under "snapshot". This
	 * serves both value changes, which have no tid, and transaction completion, which has one.
	 */
	public static String formatSnapshotForEvent( String id, String transactionIdentifier, DataSnapshot snapshot )
	{
		try
		{
			JSONObject ref = new JSONObject();
			ref.put( "id", id );
			if (transactionIdentifier != null)
			{
				ref.put( "tid", transactionIdentifier );
			}
			ref.put( "snapshot", JSONUtils.snapshotToJson( snapshot ) );
			return ref.toString();
		}
		catch (Exception e) {}
		
		return "{}";
	}
	
}
