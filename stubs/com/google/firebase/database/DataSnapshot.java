// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a location or query showed at one moment.
 */
public class DataSnapshot
{
    private final String key;
    private final Node   node;
    private final Query  order;

    DataSnapshot( String key, Node node, Query order )
    {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    /** A child, its own children in the default order. */
    DataSnapshot( Map.Entry<String, Node> child )
    {
        this( child.getKey(), child.getValue(), Query.DEFAULT_ORDER );
    }

    public boolean exists() { return !node.isEmpty(); }

    public String getKey() { return key; }

    public Object getPriority() { return node.priority; }

    /** A new Map, List or value on each call. */
    public Object getValue() { return node.toValue(); }

    public boolean hasChildren() { return !node.children.isEmpty(); }

    /** The children in the order of the query that made this snapshot. */
    public Iterable<DataSnapshot> getChildren()
    {
        List<DataSnapshot> children = new ArrayList<>();
        for ( Map.Entry<String, Node> child : order.children( node ) )
        {
            children.add( new DataSnapshot( child ) );
        }
        return children;
    }
}
