// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A location in the database.
 */
public class DatabaseReference extends Query
{
    public interface CompletionListener
    {
        void onComplete( DatabaseError error, DatabaseReference ref );
    }

    DatabaseReference( FirebaseDatabase database, List<String> path )
    {
        super( database, path );
    }

    public String getKey() { return key(); }

    public DatabaseReference getParent()
    {
        return path.isEmpty() ? null : new DatabaseReference( database, path.subList( 0, path.size() - 1 ) );
    }

    public DatabaseReference getRoot() { return new DatabaseReference( database, Collections.<String>emptyList() ); }

    public DatabaseReference child( String pathString )
    {
        List<String> childPath = new ArrayList<>( path );
        childPath.addAll( Node.path( pathString ) );
        return new DatabaseReference( database, childPath );
    }

    /** A child whose generated key sorts after every key pushed before it. */
    public DatabaseReference push() { return child( database.pushKey() ); }

    public void setValue( Object value, Object priority, CompletionListener listener )
    {
        Node node = Node.of( value, priority );
        database.write( this, root -> root.set( path, node ), listener );
    }

    /** Each key is a path below this location; all the children change as one write. */
    public void updateChildren( Map<String, Object> update, CompletionListener listener )
    {
        database.write( this, update( update ), listener );
    }

    public void removeValue( CompletionListener listener ) { setValue( null, null, listener ); }

    public void runTransaction( Transaction.Handler handler, boolean fireLocalEvents )
    {
        // fireLocalEvents is ignored: listeners only ever see the committed result, as the SDK
        // does when the flag is false.
        database.runTransaction( this, handler, 1 );
    }

    public OnDisconnect onDisconnect() { return new OnDisconnect( this ); }

    UnaryOperator<Node> update( Map<String, Object> update )
    {
        Map<List<String>, Node> nodes = new LinkedHashMap<>();
        for ( Map.Entry<String, Object> entry : update.entrySet() )
        {
            List<String> childPath = new ArrayList<>( path );
            childPath.addAll( Node.path( entry.getKey() ) );
            nodes.put( childPath, Node.of( entry.getValue() ) );
        }
        return root ->
        {
            for ( Map.Entry<List<String>, Node> entry : nodes.entrySet() )
            {
                root = root.set( entry.getKey(), entry.getValue() );
            }
            return root;
        };
    }
}
