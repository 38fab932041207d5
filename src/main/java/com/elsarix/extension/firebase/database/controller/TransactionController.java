/*
 * Runs a Firebase transaction whose update step is decided on the extension side, not in Java.
 * Each doTransaction attempt stores its MutableData under a fresh UUID and posts a "doTransaction"
 * event to the main thread. It then blocks on this object's monitor until setResultAndResume
 * stores a result and notifies. The attempt then commits the supplied value and priority, or
 * aborts. onComplete reports the final outcome as a transaction complete or error event. Because
 * the dispatch is posted to the main looper, doTransaction must not run on the main thread, or the
 * waiting thread would keep the posted event from ever running.
 */
package com.elsarix.extension.firebase.database.controller;

import android.os.Handler;
import android.os.Looper;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.JSONUtils;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class TransactionController implements Transaction.Handler
{
	
	final public static String TAG = TransactionController.class.getSimpleName();
	
	
	public TransactionController( String databaseReferenceIdentifier, String transactionIdentifier, IExtensionContext extensionContext )
	{
		_databaseReferenceIdentifier = databaseReferenceIdentifier;
		_transactionIdentifier = transactionIdentifier;
		_extContext = extensionContext;
		_data = new HashMap<String, MutableData>();
	}
	
	
	/**
	 * Stores the result in the field that the waiting doTransaction reads after it wakes, then
	 * wakes every thread waiting on this controller.
	 */
	public void setResultAndResume( String dataIdentifier, TransactionResult result )
	{
		Logger.d( TAG, "setResultAndResume( %s, %s )", dataIdentifier, result );
		_result = result;
		synchronized (this)
		{
			notifyAll();
		}
	}
	
	
	@Override
	public Transaction.Result doTransaction( MutableData mutableData )
	{
		Logger.d( TAG, "doTransaction( %s )", mutableData == null ? "null" : mutableData.toString() );
		try
		{
			// A distinct identifier per attempt is sent as "dataid", and it is also the key the
			// posted runnable uses to look the data up again.
			final String dataIdentifier = UUID.randomUUID().toString();
			_data.put( dataIdentifier, mutableData );
			
			// The event is dispatched from the main looper thread while this thread goes on to
			// block below.
			Handler mainHandler = new Handler( Looper.getMainLooper() );
			mainHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					_extContext.dispatchEvent(
							"doTransaction",
							formatMutableDataForEvent( _databaseReferenceIdentifier, _transactionIdentifier, dataIdentifier, _data.get(dataIdentifier) ) );
				} // run
			} ); // post
			
			// Block this transaction thread until setResultAndResume() supplies a result
			Logger.d( TAG, "resultForTransaction(): %s", Thread.currentThread().getName() );
			Logger.d( TAG, "resultForTransaction(): wait: %s", dataIdentifier );
			// wait() must be called while holding this object's monitor, the same one
			// setResultAndResume locks to notify.
			synchronized (this)
			{
				wait();
			}
			Logger.d( TAG, "resultForTransaction(): continue: %s", dataIdentifier );
			
			// A null result, a result with shouldAbort set, or any exception (including an
			// interrupted wait) all fall through to Transaction.abort().
			if (_result != null)
			{
				if (!_result.shouldAbort)
				{
					updateMutableData( mutableData, _result.resultData );
					return Transaction.success( mutableData );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return Transaction.abort();
	}
	
	
	/**
	 * Overwrites both the value and the priority, so a result whose priority is null leaves the
	 * node without one.
	 */
	private void updateMutableData( MutableData mutableData, TransactionResultData resultData )
	{
		mutableData.setValue( resultData.value );
		mutableData.setPriority( resultData.priority );
	}
	
	
	@Override
	public void onComplete( DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot )
	{
		// Committed with no error reports the resulting snapshot. Not committed with no error is
		// reported as code -1 with "aborted". Every other combination uses Firebase's own error
		// code and message.
		if (committed && databaseError == null)
		{
			_extContext.dispatchEvent(
					DatabaseReferenceEvent.TRANSACTION_COMPLETE,
					DatabaseReferenceEvent.formatSnapshotForEvent(
							_databaseReferenceIdentifier, _transactionIdentifier, dataSnapshot ) );
		}
		else if (!committed && databaseError == null)
		{
			_extContext.dispatchEvent(
					DatabaseReferenceEvent.TRANSACTION_ERROR,
					DatabaseReferenceEvent.formatForErrorEvent(
							_databaseReferenceIdentifier, _transactionIdentifier, -1, "aborted" ) );
		}
		else
		{
			_extContext.dispatchEvent(
					DatabaseReferenceEvent.TRANSACTION_ERROR,
					DatabaseReferenceEvent.formatForErrorEvent(
							_databaseReferenceIdentifier, _transactionIdentifier, databaseError.getCode(), databaseError.getMessage() ) );
		}
	}
	
	
	
	private final String _databaseReferenceIdentifier;
	private final String _transactionIdentifier;
	private final IExtensionContext _extContext;
	private final Map<String, MutableData> _data;
	private TransactionResult _result = null;
	
	
	/**
	 * Builds {id, tid, dataid, mutableData}. The mutableData key is left out when the data is
	 * null, and "{}" is returned if building fails.
	 */
	public static String formatMutableDataForEvent( String identifier,
													String transactionIdentifier,
													String transactionProgressIdentifier,
													MutableData mutableData )
	{
		try
		{
			JSONObject event = new JSONObject();
			event.put( "id", identifier );
			event.put( "tid", transactionIdentifier );
			event.put( "dataid", transactionProgressIdentifier );
			if (mutableData != null)
			{
				event.put( "mutableData", JSONUtils.mutableDataToJson( mutableData ) );
			}
			Logger.d( TAG, "formatMutableDataForEvent(): %s", event.toString() );
			return event.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return "{}";
	}
	
	
}
