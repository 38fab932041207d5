/*
 * Wraps one Firebase query and turns its callbacks into extension events, each tagged with this
 * controller's identifier as the JSON "id". Callers switch two listeners on and off independently:
 * a value listener that reports whole snapshots and a child listener that reports per-child
 * changes. Both listeners are single field instances, shared across add and remove calls. dispose
 * detaches both listeners and then clears every field, after which the add and remove calls do
 * nothing and any late callback skips dispatch.
 */
package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceChildEvent;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class QueryController
{
	final public static String TAG = QueryController.class.getSimpleName();
	
	
	/**
	 * The identifier is copied into every payload this controller dispatches, so listeners on the
	 * extension side can tell which query an event came from.
	 */
	public QueryController( String identifier, IExtensionContext extensionContext, Query query )
	{
		_identifier = identifier;
		_extContext = extensionContext;
		_query = query;
	}
	
	
	
	public void dispose()
	{
		// Removal has to run before _query is cleared, because both remove methods skip their work
		// when _query is null and would leave the listeners attached.
		removeValueEventListener();
		removeChildEventListener();
		
		_identifier = null;
		// With the context cleared, any callback Firebase still delivers takes the null branch and
		// dispatches nothing.
		_extContext = null;
		_query = null;
	}
	
	/**
	 * Return the underlying Firebase Query object.
	 */
	public Query getQuery()
	{
		return _query;
	}
	
	
	
	/**
	 * Always returns true, including when the query is already null and nothing is attached.
	 */
	public boolean addValueEventListener()
	{
		Logger.d( TAG, "addValueEventListener()" );
		if (_query != null)
		{
			_query.addValueEventListener( _eventListener );
		}
		return true;
	}
	
	public boolean removeValueEventListener()
	{
		Logger.d( TAG, "removeValueEventListener()" );
		if (_query != null)
		{
			// Removal works by instance, which is why the listener is kept in a field rather than
			// built on each add call.
			_query.removeEventListener( _eventListener );
		}
		return true;
	}
	
	
	public boolean addChildEventListener()
	{
		Logger.d( TAG, "addChildEventListener()" );
		if (_query != null)
		{
			_query.addChildEventListener( _childListener );
		}
		return true;
	}
	
	public boolean removeChildEventListener()
	{
		Logger.d( TAG, "removeChildEventListener()" );
		if (_query != null)
		{
			_query.removeEventListener( _childListener );
		}
		return true;
	}
	
	
	
	private Query               _query;
	protected String            _identifier;
	protected IExtensionContext _extContext;
	
	
	
	/**
	 * Value callbacks become VALUE_CHANGED with the snapshot JSON, and cancellation becomes
	 * VALUE_CHANGED_ERROR carrying the Firebase error code and message.
	 */
	protected ValueEventListener _eventListener = new ValueEventListener()
	{
		
		@Override
		public void onDataChange( DataSnapshot dataSnapshot )
		{
			Logger.d( TAG, "[%s]:onDataChange()", _identifier );
			// This null check is what makes callbacks arriving after dispose harmless.
			if (_extContext != null)
			{
				_extContext.dispatchEvent(
						DatabaseReferenceEvent.VALUE_CHANGED,
						DatabaseReferenceEvent.formatSnapshotForEvent( _identifier, dataSnapshot )
				);
			}
		}
		
		@Override
		public void onCancelled( DatabaseError databaseError )
		{
			Logger.d( TAG, "[%s]:onCancelled()", _identifier );
			if (_extContext != null)
			{
				_extContext.dispatchEvent(
						DatabaseReferenceEvent.VALUE_CHANGED_ERROR,
						DatabaseReferenceEvent.formatForErrorEvent(
								_identifier, databaseError.getCode(), databaseError.getMessage() )
				);
			}
		}
		
	};
	
	
	
	/**
	 * Each child callback maps to its own event name, and the sibling key Firebase supplies is
	 * forwarded as previousChildName.
	 */
	protected ChildEventListener _childListener = new ChildEventListener()
	{
		@Override
		public void onChildAdded( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildAdded()", _identifier );
			if (_extContext != null)
			{
				_extContext.dispatchEvent(
						DatabaseReferenceChildEvent.CHILD_ADDED,
						DatabaseReferenceChildEvent.formatSnapshotForEvent(_identifier, dataSnapshot, previousChildName)
				);
			}
		}
		
		@Override
		public void onChildChanged( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildChanged()", _identifier );
			if (_extContext != null)
			{
				_extContext.dispatchEvent(
						DatabaseReferenceChildEvent.CHILD_CHANGED,
						DatabaseReferenceChildEvent.formatSnapshotForEvent(_identifier, dataSnapshot, previousChildName)
				);
			}
		}
		
		@Override
		public void onChildRemoved( DataSnapshot dataSnapshot )
		{
			Logger.d( TAG, "[%s]:onChildRemoved()", _identifier );
			if (_extContext != null)
			{
				// Firebase gives no previous sibling on removal, so null is passed and the payload
				// omits the previousChildName key.
				_extContext.dispatchEvent(
						DatabaseReferenceChildEvent.CHILD_REMOVED,
						DatabaseReferenceChildEvent.formatSnapshotForEvent(_identifier, dataSnapshot, null)
				);
			}
		}
		
		@Override
		public void onChildMoved( DataSnapshot dataSnapshot, String previousChildName )
		{
			Logger.d( TAG, "[%s]:onChildMoved()", _identifier );
			if (_extContext != null)
			{
				_extContext.dispatchEvent(
						DatabaseReferenceChildEvent.CHILD_MOVED,
						DatabaseReferenceChildEvent.formatSnapshotForEvent(_identifier, dataSnapshot, previousChildName)
				);
			}
		}
		
		@Override
		public void onCancelled( DatabaseError databaseError )
		{
			Logger.d( TAG, "[%s]:onCancelled()", _identifier );
			if (_extContext != null)
			{
				// Child cancellation uses the child event ERROR name, not VALUE_CHANGED_ERROR, so
				// value and child listeners report failures separately.
				_extContext.dispatchEvent(
						DatabaseReferenceChildEvent.ERROR,
						DatabaseReferenceChildEvent.formatForErrorEvent(
								_identifier, databaseError.getCode(), databaseError.getMessage() )
				);
			}
		}
	};
	
	
}
