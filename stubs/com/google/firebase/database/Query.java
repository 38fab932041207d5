// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A location with an order, bounds and a limit. Each builder returns a new Query and leaves this one
 * as it was.
 */
public class Query
{
    static final Query DEFAULT_ORDER = new Query( null, Collections.<String>emptyList() );

    private static final int BY_PRIORITY = 0, BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;

    final FirebaseDatabase database;
    final List<String>     path;

    private int          orderBy = BY_PRIORITY;
    private List<String> orderChild;
    private boolean      hasStart, hasEnd;
    private Object       startValue, endValue;
    private String       startKey, endKey;
    private int          limit;
    private boolean      fromLast;

    Query( FirebaseDatabase database, List<String> path )
    {
        this.database = database;
        this.path = path;
    }

    private Query copy()
    {
        Query query = new Query( database, path );
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.hasStart = hasStart;
        query.startValue = startValue;
        query.startKey = startKey;
        query.hasEnd = hasEnd;
        query.endValue = endValue;
        query.endKey = endKey;
        query.limit = limit;
        query.fromLast = fromLast;
        return query;
    }

    public ValueEventListener addValueEventListener( ValueEventListener listener )
    {
        database.register( this, listener );
        return listener;
    }

    public void addListenerForSingleValueEvent( ValueEventListener listener )
    {
        database.once( this, listener );
    }

    public ChildEventListener addChildEventListener( ChildEventListener listener )
    {
        database.register( this, listener );
        return listener;
    }

    public void removeEventListener( ValueEventListener listener ) { database.unregister( listener ); }

    public void removeEventListener( ChildEventListener listener ) { database.unregister( listener ); }

    /** Nothing to do: the whole database is held in memory, so every location stays synced. */
    public void keepSynced( boolean keepSynced ) {}

    public Query orderByChild( String childPath )
    {
        Query query = orderBy( BY_CHILD );
        query.orderChild = Node.path( childPath );
        return query;
    }

    public Query orderByKey() { return orderBy( BY_KEY ); }

    public Query orderByPriority() { return orderBy( BY_PRIORITY ); }

    public Query orderByValue() { return orderBy( BY_VALUE ); }

    public Query startAt( String value ) { return start( value, null ); }

    public Query startAt( String value, String key ) { return start( value, key ); }

    public Query startAt( boolean value ) { return start( value, null ); }

    public Query startAt( boolean value, String key ) { return start( value, key ); }

    public Query startAt( double value ) { return start( value, null ); }

    public Query startAt( double value, String key ) { return start( value, key ); }

    public Query endAt( String value ) { return end( value, null ); }

    public Query endAt( String value, String key ) { return end( value, key ); }

    public Query endAt( boolean value ) { return end( value, null ); }

    public Query endAt( boolean value, String key ) { return end( value, key ); }

    public Query endAt( double value ) { return end( value, null ); }

    public Query endAt( double value, String key ) { return end( value, key ); }

    public Query equalTo( String value ) { return start( value, null ).end( value, null ); }

    public Query equalTo( String value, String key ) { return start( value, key ).end( value, key ); }

    public Query equalTo( boolean value ) { return start( value, null ).end( value, null ); }

    public Query equalTo( boolean value, String key ) { return start( value, key ).end( value, key ); }

    public Query equalTo( double value ) { return start( value, null ).end( value, null ); }

    public Query equalTo( double value, String key ) { return start( value, key ).end( value, key ); }

    /**
     * A limit of zero or less means no limit here, since children() checks limit > 0, while the
     * SDK throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToFirst( int limit ) { return limit( limit, false ); }

    public Query limitToLast( int limit ) { return limit( limit, true ); }

    /**
     * A second order call just replaces the first here, whereas the SDK throws when two orderBy
     * calls are combined on one query.
     */
    private Query orderBy( int order )
    {
        Query query = copy();
        query.orderBy = order;
        return query;
    }

    /**
     * Setting a start or end twice, or mixing equalTo with startAt or endAt, keeps the last bound
     * here, where the SDK throws.
     */
    private Query start( Object value, String key )
    {
        Query query = copy();
        query.hasStart = true;
        query.startValue = value;
        query.startKey = key;
        return query;
    }

    private Query end( Object value, String key )
    {
        Query query = copy();
        query.hasEnd = true;
        query.endValue = value;
        query.endKey = key;
        return query;
    }

    private Query limit( int limit, boolean fromLast )
    {
        Query query = copy();
        query.limit = limit;
        query.fromLast = fromLast;
        return query;
    }

    /** The last key of the location, null at the root. */
    String key()
    {
        return path.isEmpty() ? null : path.get( path.size() - 1 );
    }

    /** The children of a node that this query shows: ordered, within its bounds, limited. */
    List<Map.Entry<String, Node>> children( Node node )
    {
        List<Map.Entry<String, Node>> children = new ArrayList<>();
        for ( Map.Entry<String, Node> child : node.children.entrySet() )
        {
            if ( (!hasStart || compareToBound( child, startValue, startKey ) >= 0)
                    && (!hasEnd || compareToBound( child, endValue, endKey ) <= 0) )
            {
                children.add( child );
            }
        }
        children.sort( this::compare );
        int size = children.size();
        if ( limit > 0 && size > limit )
        {
            return fromLast ? children.subList( size - limit, size ) : children.subList( 0, limit );
        }
        return children;
    }

    /** What this query shows of the tree: the location, or only its matching children. */
    Node view( Node root )
    {
        Node node = root.get( path );
        if ( orderBy == BY_PRIORITY && !hasStart && !hasEnd && limit == 0 ) return node;
        TreeMap<String, Node> children = new TreeMap<>( Node.KEY_ORDER );
        for ( Map.Entry<String, Node> child : children( node ) )
        {
            children.put( child.getKey(), child.getValue() );
        }
        return children.isEmpty() ? Node.EMPTY : new Node( null, node.priority, children );
    }

    DataSnapshot snapshot( Node root )
    {
        return new DataSnapshot( key(), view( root ), this );
    }

    /** The value that orders a child: its priority, key, value, or the value at the child path. */
    Object index( Map.Entry<String, Node> child )
    {
        if ( orderBy == BY_PRIORITY ) return child.getValue().priority;
        if ( orderBy == BY_KEY ) return child.getKey();
        Node node = orderBy == BY_VALUE ? child.getValue() : child.getValue().get( orderChild );
        return node.value != null || node.isEmpty() ? node.value : node;
    }

    int compare( Map.Entry<String, Node> a, Map.Entry<String, Node> b )
    {
        int order = orderBy == BY_KEY ? 0 : Node.compareValues( index( a ), index( b ) );
        return order != 0 ? order : Node.KEY_ORDER.compare( a.getKey(), b.getKey() );
    }

    private int compareToBound( Map.Entry<String, Node> child, Object value, String key )
    {
        // With key order a boolean or double bound is turned into its text, so startAt(3.0)
        // compares keys with "3.0", while the SDK accepts only String bounds for orderByKey and
        // throws for the others.
        int order = orderBy == BY_KEY
                ? Node.KEY_ORDER.compare( child.getKey(), String.valueOf( value ) )
                : Node.compareValues( index( child ), value );
        return order != 0 || key == null ? order : Node.KEY_ORDER.compare( child.getKey(), key );
    }
}
