// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data that a transaction step reads and changes. Children share their root with it.
 */
public class MutableData
{
    private final Node[]       root;
    private final List<String> path;
    private final String       key;

    MutableData( Node node, String key )
    {
        this( new Node[] { node }, new ArrayList<String>(), key );
    }

    private MutableData( Node[] root, List<String> path, String key )
    {
        this.root = root;
        this.path = path;
        this.key = key;
    }

    Node node() { return root[ 0 ].get( path ); }

    public String getKey() { return key; }

    public Object getPriority() { return node().priority; }

    public Object getValue() { return node().toValue(); }

    public boolean hasChildren() { return !node().children.isEmpty(); }

    public Iterable<MutableData> getChildren()
    {
        List<MutableData> children = new ArrayList<>();
        for ( Map.Entry<String, Node> child : Query.DEFAULT_ORDER.children( node() ) )
        {
            List<String> childPath = new ArrayList<>( path );
            childPath.add( child.getKey() );
            children.add( new MutableData( root, childPath, child.getKey() ) );
        }
        return children;
    }

    public void setValue( Object value ) { root[ 0 ] = root[ 0 ].set( path, Node.of( value ) ); }

    public void setPriority( Object priority ) { root[ 0 ] = root[ 0 ].set( path, node().withPriority( priority ) ); }

    @Override
    public String toString() { return "MutableData { key = " + key + ", value = " + getValue() + " }"; }
}
