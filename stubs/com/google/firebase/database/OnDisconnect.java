// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.Map;

/**
 * Writes that the database makes when this client disconnects (goOffline). Their values are
 * checked now and converted then, so a server timestamp is the time of the disconnect.
 */
public class OnDisconnect
{
    private final DatabaseReference reference;

    OnDisconnect( DatabaseReference reference )
    {
        this.reference = reference;
    }

    public void setValue( Object value, String priority, DatabaseReference.CompletionListener listener )
    {
        // Bad data is refused at once with IllegalArgumentException from Node.of, where the SDK
        // throws DatabaseException.
        Node.of( value, priority );
        reference.database.onDisconnect( reference, root -> root.set( reference.path, Node.of( value, priority ) ), listener );
    }

    public void updateChildren( Map<String, Object> update, DatabaseReference.CompletionListener listener )
    {
        reference.update( update );
        reference.database.onDisconnect( reference, root -> reference.update( update ).apply( root ), listener );
    }

    public void removeValue( DatabaseReference.CompletionListener listener ) { setValue( null, null, listener ); }

    /** Forgets the kept writes at or below this location. */
    public void cancel( DatabaseReference.CompletionListener listener )
    {
        reference.database.cancelOnDisconnect( reference, listener );
    }
}
