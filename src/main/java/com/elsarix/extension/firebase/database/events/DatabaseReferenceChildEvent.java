/*
 * Holds the event names for child-level changes on a query and builds their JSON payloads. Each
 * payload carries the query identifier under "id". Either a snapshot, with an optional previous
 * sibling key, or an error code and description is added. Any exception while building yields
 * "{}".
 */
package com.elsarix.extension.firebase.database.events;

import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.google.firebase.database.DataSnapshot;

import org.json.JSONObject;

public class DatabaseReferenceChildEvent
{
	
	public final static String CHILD_ADDED          = "dbref:child:added";
	public final static String CHILD_CHANGED        = "dbref:child:changed";
	public final static String CHILD_REMOVED        = "dbref:child:removed";
	public final static String CHILD_MOVED          = "dbref:child:moved";
	public final static String ERROR                = "dbref:child:error";
	
	
	/* Utility functions */
	
	public static String formatForErrorEvent( String id, int errorCode, String errorDescription )
	{
		// Produces id, errorCode and errorDescription with no transaction id, because child
		// listeners are never tied to a transaction.
		try
		{
			JSONObject dbref = new JSONObject();
			dbref.put( "id", id );
			dbref.put( "errorCode", errorCode );
			dbref.put( "errorDescription", errorDescription );
			return dbref.toString();
		}
		catch (Exception e) {}
		
		return "{}";
	}
	
	
	/**
	 * previousChildName is added only when non-null. For example, a removal passes null and so
	 * gets only id and snapshot.
	 */
	public static String formatSnapshotForEvent( String identifier, DataSnapshot snapshot, String previousChildKey )
	{
		try
		{
			JSONObject snap = new JSONObject();
			snap.put( "id", identifier );
			snap.put( "snapshot", JSONUtils.snapshotToJson( snapshot ) );
			if (previousChildKey != null)
			{
				snap.put( "previousChildName", previousChildKey );
			}
			return snap.toString();
		}
		catch (Exception e) {}
		
		return "{}";
	}
	
	
}
