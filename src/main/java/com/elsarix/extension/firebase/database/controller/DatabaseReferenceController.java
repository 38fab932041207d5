/*
 * Wraps one Firebase DatabaseReference under the identifier DatabaseController gave it, adding
 * writes, one-time reads, transactions and on-disconnect actions to the listener handling
 * inherited from QueryController. Reads and writes start an asynchronous SDK call and return at
 * once, and the outcome is later sent through the extension context as an event whose payload
 * carries this identifier. The boolean results therefore only say the call was issued. Each
 * transaction is kept under its own UUID so resultForTransaction can hand a later result to the
 * matching TransactionController. setValue, updateChildren, removeValue, once, runTransaction and
 * the onDisconnect methods use _reference without a null check and need a controller that is not
 * disposed.
 */
package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.events.DatabaseReferenceEvent;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DatabaseReferenceController
    extends QueryController
{

    public final static String TAG = DatabaseReferenceController.class.getSimpleName();


    /**
     * Passes a null query to QueryController; this class overrides the four listener methods to
     * act on _reference instead, using the inherited _eventListener and _childListener.
     */
    public DatabaseReferenceController( String identifier, IExtensionContext extensionContext, DatabaseReference reference )
    {
        super( identifier, extensionContext, null );
        _reference = reference;

        _transactions = new HashMap<>();
    }




    /**
     * The parent's cleanup runs before _reference is cleared; afterwards _transactions is null, so
     * runTransaction and resultForTransaction must not be called on a disposed controller.
     */
    @Override
    public void dispose()
    {
        super.dispose();

        _reference = null;
        _transactions.clear();
        _transactions = null;
    }




    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     PROXY FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////


    public DatabaseReference getReference()
    {
        return _reference;
    }


    /**
     * Returns the last path segment, for example "abc" for a reference at users/abc. The SDK gives
     * null for the root, and an empty string is returned once disposed.
     */
    public String getKey()
    {
        return (_reference != null) ? _reference.getKey() : "";
    }


    /**
     * Returns true as soon as the write is handed to the SDK. Success or failure arrives later in
     * onComplete as SET_VALUE_COMPLETE or SET_VALUE_ERROR with the SDK's error code and message.
     * The priority is passed through unchanged.
     */
    public boolean setValue( Object value, String priority )
    {
        Logger.d( TAG, "setValue( )" );
        _reference.setValue( value, priority, new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
            {
                if ( _extContext != null )
                {
                    if ( databaseError == null )
                    {
                        _extContext.dispatchEvent( DatabaseReferenceEvent.SET_VALUE_COMPLETE, DatabaseReferenceEvent.formatForEvent( _identifier ) );
                    }
                    else
                    {
                        _extContext.dispatchEvent( DatabaseReferenceEvent.SET_VALUE_ERROR, DatabaseReferenceEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
                    }
                }
            }
        } );

        return true;
    }


    public boolean updateChildren( Map<String, Object> update )
    {
        Logger.d( TAG, "updateChildren()" );
        // A null map returns false without contacting the database. An exception thrown while
        // starting the update is reported as UPDATE_CHILDREN_ERROR with code 0 and also yields
        // false.
        if ( update != null )
        {
            try
            {
                _reference.updateChildren( update, new DatabaseReference.CompletionListener()
                {
                    @Override
                    public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
                    {
                        if ( _extContext != null )
                        {
                            if ( databaseError == null )
                            {
                                _extContext.dispatchEvent( DatabaseReferenceEvent.UPDATE_CHILDREN_COMPLETE, DatabaseReferenceEvent.formatForEvent( _identifier ) );
                            }
                            else
                            {
                                _extContext.dispatchEvent( DatabaseReferenceEvent.UPDATE_CHILDREN_ERROR, DatabaseReferenceEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
                            }
                        }
                    }
                } );
                return true;
            }
            catch (Exception e)
            {
                _extContext.dispatchEvent( DatabaseReferenceEvent.UPDATE_CHILDREN_ERROR, DatabaseReferenceEvent.formatForErrorEvent( _identifier, 0, e.getMessage() ) );
            }
        }

        return false;
    }


    /**
     * Follows the setValue pattern: true once issued, then REMOVE_VALUE_COMPLETE or
     * REMOVE_VALUE_ERROR later.
     */
    public boolean removeValue()
    {
        Logger.d( TAG, "removeValue()" );
        _reference.removeValue( new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
            {
                if ( _extContext != null )
                {
                    if ( databaseError == null )
                    {
                        _extContext.dispatchEvent( DatabaseReferenceEvent.REMOVE_VALUE_COMPLETE, DatabaseReferenceEvent.formatForEvent( _identifier ) );
                    }
                    else
                    {
                        _extContext.dispatchEvent( DatabaseReferenceEvent.REMOVE_VALUE_ERROR, DatabaseReferenceEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
                    }
                }
            }
        } );

        return true;
    }



    public boolean once()
    {
        Logger.d( TAG, "once()" );
        // The SDK calls this listener once, with the current data or a cancellation. The snapshot
        // is serialized together with this identifier and sent as ONCE_COMPLETE; a cancellation is
        // sent as ONCE_ERROR.
        _reference.addListenerForSingleValueEvent( new ValueEventListener()
        {
            @Override
            public void onDataChange( DataSnapshot dataSnapshot )
            {
                Logger.d( TAG, "once():onDataChange: " );
                _extContext.dispatchEvent( DatabaseReferenceEvent.ONCE_COMPLETE, DatabaseReferenceEvent.formatSnapshotForEvent( _identifier, dataSnapshot ) );
            }

            @Override
            public void onCancelled( DatabaseError databaseError )
            {
                Logger.d( TAG, "once():onCancelled: " );
                _extContext.dispatchEvent( DatabaseReferenceEvent.ONCE_ERROR, DatabaseReferenceEvent.formatForErrorEvent( _identifier, databaseError.getCode(), databaseError.getMessage() ) );
            }
        } );

        return true;
    }





    /**
     * Attaches the inherited _eventListener to the reference itself; with _reference null nothing
     * is attached, but true is still returned.
     */
    @Override
    public boolean addValueEventListener()
    {
        Logger.d( TAG, "addValueEventListener()" );
        if  ( _reference != null )
        {
            _reference.addValueEventListener( _eventListener );
        }
        return true;

    }


    /**
     * The SDK detaches by listener instance, so this must be the same object that was added above.
     */
    @Override
    public boolean removeValueEventListener()
    {
        Logger.d( TAG, "removeValueEventListener()" );
        if  ( _reference != null )
        {
            _reference.removeEventListener( _eventListener );
        }
        return true;
    }


    /**
     * Child events use the separate _childListener, so value and child listening can be switched
     * on and off independently.
     */
    @Override
    public boolean addChildEventListener()
    {
        Logger.d( TAG, "addChildEventListener()" );
        if  ( _reference != null )
        {
            _reference.addChildEventListener( _childListener );
        }
        return true;
    }

    @Override
    public boolean removeChildEventListener()
    {
        Logger.d( TAG, "removeChildEventListener()" );
        if  ( _reference != null )
        {
            _reference.removeEventListener( _childListener );
        }
        return true;
    }



    /**
     * A new UUID names each transaction, and the TransactionController receives both this
     * reference's identifier and that UUID. It is stored before the SDK receives it, so it is
     * already in the map when the transaction starts. Entries stay in the map until dispose clears
     * it.
     */
    public String runTransaction( boolean fireLocalEvents )
    {
        Logger.d( TAG, "runTransaction( %b )", fireLocalEvents );

        String transactionIdentifier = UUID.randomUUID().toString();
        TransactionController transaction = new TransactionController( _identifier, transactionIdentifier, _extContext );
        _transactions.put( transactionIdentifier, transaction );

        _reference.runTransaction( transaction, fireLocalEvents );

        return transactionIdentifier;
    }


    /**
     * Looks up the transaction by the UUID that runTransaction returned and passes it the data
     * identifier and result; an unknown identifier, such as one from another reference, is only
     * logged.
     */
    public void resultForTransaction( String transactionIdentifier, String dataIdentifier, TransactionResult result )
    {
        Logger.d( TAG, "resultForTransaction( %s )", transactionIdentifier );
        TransactionController transaction = _transactions.get( transactionIdentifier );
        if ( transaction != null )
        {
            transaction.setResultAndResume( dataIdentifier, result );
        }
        else
        {
            Logger.d( TAG, "Could not find transaction: %s", transactionIdentifier );
        }

    }


    /**
     * The onDisconnect methods register actions the server applies when this client disconnects.
     * Their completion listeners send no event, so the true result only means the request was
     * sent, not that the server accepted it.
     */
    public boolean onDisconnect_cancel()
    {
        Logger.d( TAG, "onDisconnect_cancel()" );
        _reference.onDisconnect().cancel( new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
            {
            }
        } );
        return true;
    }


    public boolean onDisconnect_removeValue()
    {
        Logger.d( TAG, "onDisconnect_removeValue()" );
        _reference.onDisconnect().removeValue( new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
            {
            }
        } );
        return true;
    }

    public boolean onDisconnect_setValue( Object value, String priority )
    {
        Logger.d( TAG, "onDisconnect_setValue( )" );
        _reference.onDisconnect().setValue( value, priority, new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
            {
            }
        } );
        return true;
    }

    /**
     * A null map returns false; otherwise true. The completion callback sends no event in either
     * branch.
     */
    public boolean onDisconnect_updateChildren( Map<String, Object> update )
    {
        Logger.d( TAG, "onDisconnect_updateChildren()" );
        if ( update != null )
        {
            _reference.onDisconnect().updateChildren( update, new DatabaseReference.CompletionListener()
            {
                @Override
                public void onComplete( DatabaseError databaseError, DatabaseReference databaseReference )
                {
                    if ( _extContext != null )
                    {
                        if ( databaseError == null )
                        {
                        }
                        else
                        {

                        }
                    }
                }
            } );
            return true;
        }

        return false;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////

    private DatabaseReference _reference;
    /**
     * Transactions started on this reference, keyed by the UUID runTransaction returns; null after
     * dispose.
     */
    private Map<String, TransactionController> _transactions;
}
