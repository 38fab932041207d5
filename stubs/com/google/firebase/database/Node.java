// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One location of the data tree: a leaf value (String, Boolean, Long or Double) or children, either
 * with a priority (String or Double). A node is never changed once made; an empty one is absent.
 */
final class Node
{
    /** Keys that are 32-bit integers first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = ( a, b ) ->
    {
        Integer x = intKey( a ), y = intKey( b );
        if ( x != null && y != null ) return x.compareTo( y );
        return x != null ? -1 : y != null ? 1 : a.compareTo( b );
    };

    static final Node EMPTY = new Node( null, null, new TreeMap<>( KEY_ORDER ) );

    final Object value;
    final Object priority;
    final TreeMap<String, Node> children;

    Node( Object value, Object priority, TreeMap<String, Node> children )
    {
        this.value = value;
        this.priority = priority;
        this.children = children;
    }

    static Node of( Object value, Object priority )
    {
        return of( value ).withPriority( priority );
    }

    /** Converts a written value; ServerValue.TIMESTAMP becomes the current time. */
    static Node of( Object value )
    {
        if ( value == null ) return EMPTY;
        TreeMap<String, Node> children = new TreeMap<>( KEY_ORDER );
        if ( value instanceof Map )
        {
            // The time comes from this process's own clock, as there is no server here, whereas in
            // the SDK the server fills in its own time.
            if ( "timestamp".equals( ((Map<?, ?>) value).get( ".sv" ) ) ) return of( System.currentTimeMillis() );
            for ( Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet() )
            {
                Node child = of( entry.getValue() );
                if ( !child.isEmpty() ) children.put( checkKey( String.valueOf( entry.getKey() ) ), child );
            }
        }
        else if ( value instanceof List )
        {
            List<?> list = (List<?>) value;
            for ( int i = 0; i < list.size(); i++ )
            {
                Node child = of( list.get( i ) );
                if ( !child.isEmpty() ) children.put( String.valueOf( i ), child );
            }
        }
        else if ( value instanceof Number )
        {
            double number = ((Number) value).doubleValue();
            return new Node( number == (long) number ? (Object) ((Number) value).longValue() : (Object) number, null, EMPTY.children );
        }
        else if ( value instanceof String || value instanceof Boolean )
        {
            return new Node( value, null, EMPTY.children );
        }
        else
        {
            // Only Map, List, Number, String and Boolean are taken here, while the SDK also writes
            // plain Java objects by reading their getters and public fields.
            throw new IllegalArgumentException( "Failed to parse a value of type " + value.getClass().getName() );
        }
        return children.isEmpty() ? EMPTY : new Node( null, null, children );
    }

    /** The keys of a path; a key holding . # $ [ or ] is refused. */
    static List<String> path( String path )
    {
        List<String> keys = new ArrayList<>();
        for ( String key : path.split( "/" ) )
        {
            if ( !key.isEmpty() ) keys.add( checkKey( key ) );
        }
        return keys;
    }

    private static String checkKey( String key )
    {
        // Only these characters are refused here, whereas the SDK also refuses ASCII control
        // characters 0 to 31 and 127 in keys.
        if ( key.isEmpty() || key.matches( ".*[./#$\\[\\]].*" ) )
        {
            throw new IllegalArgumentException( "Invalid key: '" + key + "'. Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'" );
        }
        return key;
    }

    private static Integer intKey( String key )
    {
        if ( !key.matches( "-?(0|[1-9][0-9]{0,9})" ) ) return null;
        long number = Long.parseLong( key );
        return number == (int) number ? (int) number : null;
    }

    /** The order of values: null, false, true, numbers, strings, then objects (nodes). */
    static int compareValues( Object a, Object b )
    {
        int rankA = rank( a ), difference = rankA - rank( b );
        if ( difference != 0 ) return difference;
        if ( rankA == 3 ) return Double.compare( ((Number) a).doubleValue(), ((Number) b).doubleValue() );
        return rankA == 4 ? ((String) a).compareTo( (String) b ) : 0;
    }

    private static int rank( Object value )
    {
        if ( value == null ) return 0;
        if ( value instanceof Boolean ) return (Boolean) value ? 2 : 1;
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    boolean isEmpty()
    {
        return value == null && children.isEmpty();
    }

    Node withPriority( Object priority )
    {
        if ( isEmpty() ) return this;
        return new Node( value, priority instanceof Number ? (Object) ((Number) priority).doubleValue() : priority, children );
    }

    Node get( List<String> path )
    {
        Node node = this;
        for ( String key : path )
        {
            node = node.children.getOrDefault( key, EMPTY );
        }
        return node;
    }

    /** A copy of this tree with the node at the path replaced. */
    Node set( List<String> path, Node node )
    {
        if ( path.isEmpty() ) return node;
        String key = path.get( 0 );
        Node child = children.getOrDefault( key, EMPTY ).set( path.subList( 1, path.size() ), node );
        TreeMap<String, Node> copy = new TreeMap<>( children );
        if ( child.isEmpty() ) copy.remove( key );
        else copy.put( key, child );
        return copy.isEmpty() ? EMPTY : new Node( null, priority, copy );
    }

    /** A new Map, List (keys exactly 0..n-1) or leaf value. */
    Object toValue()
    {
        if ( value != null || isEmpty() ) return value;
        List<Object> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        for ( Map.Entry<String, Node> entry : children.entrySet() )
        {
            if ( entry.getKey().equals( String.valueOf( list.size() ) ) ) list.add( entry.getValue().toValue() );
            map.put( entry.getKey(), entry.getValue().toValue() );
        }
        // A List comes back only for keys exactly 0..n-1, so {0: a, 2: c} gives a Map here, while
        // the SDK gives [a, null, c] because all keys are integers and more than half of 0..2 are
        // present.
        return list.size() == map.size() ? list : map;
    }

    @Override
    public boolean equals( Object other )
    {
        return other instanceof Node
                && Objects.equals( value, ((Node) other).value )
                && Objects.equals( priority, ((Node) other).priority )
                && children.equals( ((Node) other).children );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( value, priority, children );
    }
}
