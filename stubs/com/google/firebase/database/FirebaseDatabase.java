// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The one database of the process. The data changes on the main thread; callbacks and completions
 * are posted to the main looper. Writes made offline show at once but complete when the client goes
 * online again; going offline runs the kept on-disconnect writes.
 */
public class FirebaseDatabase
{
    private static final int    MAX_TRIES  = 25;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance()
    {
        if ( instance == null ) instance = new FirebaseDatabase();
        return instance;
    }

    /**
     * A fixed string, not the version of a released SDK.
     */
    public static String getSdkVersion() { return "1.0-in-memory"; }

    /** A write: the change to the tree, and whom to tell when the database has it. */
    private static class Write
    {
        final DatabaseReference                    reference;
        final UnaryOperator<Node>                  change;
        final DatabaseReference.CompletionListener listener;

        Write( DatabaseReference reference, UnaryOperator<Node> change, DatabaseReference.CompletionListener listener )
        {
            this.reference = reference;
            this.change = change;
            this.listener = listener;
        }
    }

    /** A listener on a query, with what it was last shown. */
    private static class Registration
    {
        final Query                         query;
        final Object                        listener;
        Node                                view;
        List<Map.Entry<String, Node>>       children;

        Registration( Query query, Object listener )
        {
            this.query = query;
            this.listener = listener;
        }
    }

    private final Handler            main          = new Handler( Looper.getMainLooper() );
    private final List<Write>        waiting       = new ArrayList<>();
    private final List<Write>        onDisconnect  = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    /** What the database holds, and what this client shows: that and the waiting writes. */
    private volatile Node            server        = Node.EMPTY;
    private volatile Node            local         = Node.EMPTY;
    private boolean                  online        = true;
    private boolean                  used          = false;
    private long                     lastPushTime  = 0;
    private long                     pushCount     = 0;

    private FirebaseDatabase() {}

    public void setPersistenceEnabled( boolean enabled )
    {
        // Only the order check is kept: the flag is ignored and nothing is ever stored on disk,
        // unlike the SDK, which caches data to disk when it is true.
        if ( used )
        {
            throw new IllegalStateException( "Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance." );
        }
    }

    public DatabaseReference getReference() { return getReference( "" ); }

    public DatabaseReference getReference( String path )
    {
        used = true;
        return new DatabaseReference( this, Node.path( path ) );
    }

    /** The location given by the path of an http or https URL. */
    public DatabaseReference getReferenceFromUrl( String url )
    {
        URI uri = URI.create( url );
        if ( !"http".equals( uri.getScheme() ) && !"https".equals( uri.getScheme() ) )
        {
            throw new IllegalArgumentException( "Invalid URL: " + url );
        }
        // Any http or https host is accepted and only the path is used, unlike the SDK, which
        // throws when the URL does not belong to this database.
        return getReference( uri.getPath() == null ? "" : uri.getPath() );
    }

    public void goOnline()
    {
        used = true;
        if ( online ) return;
        online = true;
        for ( Write write : waiting )
        {
            server = write.change.apply( server );
            complete( write.reference, write.listener, null );
        }
        waiting.clear();
    }

    /** The disconnect: the kept on-disconnect writes are applied and forgotten. */
    public void goOffline()
    {
        used = true;
        if ( !online ) return;
        online = false;
        for ( Write write : onDisconnect )
        {
            server = write.change.apply( server );
        }
        onDisconnect.clear();
        showServerAndWaiting();
    }

    /** Cancels the waiting writes: the data goes back to what the database holds. */
    public void purgeOutstandingWrites()
    {
        used = true;
        for ( Write write : waiting )
        {
            complete( write.reference, write.listener, new DatabaseError( DatabaseError.WRITE_CANCELED, "The write was canceled by the user." ) );
        }
        waiting.clear();
        showServerAndWaiting();
    }

    void write( DatabaseReference reference, UnaryOperator<Node> change, DatabaseReference.CompletionListener listener )
    {
        show( change.apply( local ) );
        if ( online )
        {
            server = change.apply( server );
            complete( reference, listener, null );
        }
        else
        {
            waiting.add( new Write( reference, change, listener ) );
        }
    }

    void onDisconnect( DatabaseReference reference, UnaryOperator<Node> change, DatabaseReference.CompletionListener listener )
    {
        onDisconnect.add( new Write( reference, change, null ) );
        complete( reference, listener, null );
    }

    void cancelOnDisconnect( DatabaseReference reference, DatabaseReference.CompletionListener listener )
    {
        int depth = reference.path.size();
        onDisconnect.removeIf( write -> write.reference.path.size() >= depth
                && write.reference.path.subList( 0, depth ).equals( reference.path ) );
        complete( reference, listener, null );
    }

    synchronized String pushKey()
    {
        lastPushTime = Math.max( lastPushTime, System.currentTimeMillis() );
        // The last twelve characters come from a process-wide counter, not the random characters
        // the SDK uses, so keys made in one run follow each other in a predictable order.
        return encode( lastPushTime, 8 ) + encode( pushCount++, 12 );
    }

    private static String encode( long number, int length )
    {
        char[] chars = new char[ length ];
        for ( int i = length - 1; i >= 0; i-- )
        {
            chars[ i ] = PUSH_CHARS.charAt( (int) (number % 64) );
            number /= 64;
        }
        return new String( chars );
    }

    /**
     * One try of a transaction: a worker thread runs the handler on the current data, then the main
     * thread writes its result if the data has not changed since, or tries again.
     */
    void runTransaction( DatabaseReference reference, Transaction.Handler handler, int tries )
    {
        Thread worker = new Thread( () ->
        {
            Node before = local.get( reference.path );
            Transaction.Result result;
            try
            {
                result = handler.doTransaction( new MutableData( before, reference.getKey() ) );
            }
            catch ( RuntimeException e )
            {
                result = Transaction.abort();
            }
            Node after = result.data;
            main.post( () ->
            {
                if ( after != null && !local.get( reference.path ).equals( before ) )
                {
                    if ( tries < MAX_TRIES ) runTransaction( reference, handler, tries + 1 );
                    else handler.onComplete( new DatabaseError( DatabaseError.MAX_RETRIES, "The transaction had too many retries" ), false, reference.snapshot( local ) );
                    return;
                }
                if ( after != null ) write( reference, root -> root.set( reference.path, after ), null );
                handler.onComplete( null, after != null, reference.snapshot( local ) );
            } );
        }, "FirebaseDatabaseWorker" );
        worker.setDaemon( true );
        worker.start();
    }

    void register( Query query, Object listener )
    {
        Registration registration = new Registration( query, listener );
        registrations.add( registration );
        // Shown nothing yet: a value listener gets the current snapshot, a child listener each child.
        registration.children = new ArrayList<>();
        update( registration, local );
    }

    void once( Query query, ValueEventListener listener )
    {
        DataSnapshot snapshot = query.snapshot( local );
        main.post( () -> listener.onDataChange( snapshot ) );
    }

    void unregister( Object listener )
    {
        registrations.removeIf( registration -> registration.listener == listener );
    }

    private void showServerAndWaiting()
    {
        Node root = server;
        for ( Write write : waiting )
        {
            root = write.change.apply( root );
        }
        show( root );
    }

    private void show( Node root )
    {
        local = root;
        for ( Registration registration : new ArrayList<>( registrations ) )
        {
            update( registration, root );
        }
    }

    /** Tells a listener what its query shows now, if that changed. */
    private void update( Registration registration, Node root )
    {
        Query query = registration.query;
        if ( registration.listener instanceof ValueEventListener )
        {
            Node view = query.view( root );
            if ( view.equals( registration.view ) ) return;
            registration.view = view;
            DataSnapshot snapshot = new DataSnapshot( query.key(), view, query );
            post( registration, () -> ((ValueEventListener) registration.listener).onDataChange( snapshot ) );
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        List<Map.Entry<String, Node>> after = query.children( root.get( query.path ) );
        Map<String, Map.Entry<String, Node>> before = new HashMap<>(), now = new HashMap<>();
        for ( Map.Entry<String, Node> child : registration.children ) before.put( child.getKey(), child );
        for ( Map.Entry<String, Node> child : after ) now.put( child.getKey(), child );
        for ( Map.Entry<String, Node> child : registration.children )
        {
            if ( !now.containsKey( child.getKey() ) ) post( registration, () -> listener.onChildRemoved( new DataSnapshot( child ) ) );
        }
        for ( int i = 0; i < after.size(); i++ )
        {
            Map.Entry<String, Node> child = after.get( i ), old = before.get( child.getKey() );
            String previous = i == 0 ? null : after.get( i - 1 ).getKey();
            if ( old == null ) post( registration, () -> listener.onChildAdded( new DataSnapshot( child ), previous ) );
            else if ( Node.compareValues( query.index( old ), query.index( child ) ) != 0 )
            {
                post( registration, () -> listener.onChildMoved( new DataSnapshot( child ), previous ) );
            }
        }
        for ( int i = 0; i < after.size(); i++ )
        {
            Map.Entry<String, Node> child = after.get( i ), old = before.get( child.getKey() );
            String previous = i == 0 ? null : after.get( i - 1 ).getKey();
            if ( old != null && !old.getValue().equals( child.getValue() ) )
            {
                post( registration, () -> listener.onChildChanged( new DataSnapshot( child ), previous ) );
            }
        }
        registration.children = after;
    }

    /** Runs a callback on the main looper, unless its listener has been removed by then. */
    private void post( Registration registration, Runnable callback )
    {
        main.post( () ->
        {
            if ( registrations.contains( registration ) ) callback.run();
        } );
    }

    private void complete( DatabaseReference reference, DatabaseReference.CompletionListener listener, DatabaseError error )
    {
        if ( listener != null ) main.post( () -> listener.onComplete( error, reference ) );
    }
}
