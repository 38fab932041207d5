/*
 * Exercises listeners and ordered, filtered and limited queries through the context functions,
 * reading the results from dbref:value:changed and dbref:child events. Each query function returns
 * a new identifier that later calls accept in place of a reference, including further query
 * functions and listener registration. valueKeys and childEvents reduce events to short strings of
 * keys, so expected orders compare directly.
 */
package com.elsarix.extension.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsarix.extension.firebase.database.example.ExampleHost;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Listening and queries, through the context's functions.
 */
public class QueryTest extends ContextFixture
{

    /**
     * Returns the child's identifier, or an empty string if ref is unknown.
     */
    private String child( String ref, String path ) throws Exception
    {
        return string( "databaseReference_child", q( ref ) + q( path ) );
    }

    /** The keys of the children in the last dbref:value:changed snapshot, in their order. */
    private String valueKeys() throws Exception
    {
        // Every value change is taken and only the last one is read, so earlier ones are
        // discarded. A snapshot without children gives an empty string.
        List<JSONObject> changes = take( "dbref:value:changed" );
        JSONArray children = changes.get( changes.size() - 1 ).getJSONObject( "snapshot" ).optJSONArray( "children" );
        List<String> keys = new ArrayList<>();
        for ( int i = 0; children != null && i < children.length(); i++ ) keys.add( children.getJSONObject( i ).getString( "key" ) );
        return String.join( ",", keys );
    }

    /** Each child event's kind, key and previousChildName, in order; the list is emptied. */
    private String childEvents() throws Exception
    {
        List<String> described = new ArrayList<>();
        for ( String[] event : events )
        {
            if ( !event[ 0 ].startsWith( "dbref:child:" ) ) continue;
            JSONObject payload = new JSONObject( event[ 1 ] );
            // For example, an added event for b whose previous sibling is a becomes "added b after
            // a"; without previousChildName the suffix is left off.
            described.add( event[ 0 ].substring( "dbref:child:".length() ) + " " + payload.getJSONObject( "snapshot" ).getString( "key" )
                    + (payload.has( "previousChildName" ) ? " after " + payload.getString( "previousChildName" ) : "") );
        }
        // Clears every event, not only child events, so leftover completion or value events are
        // dropped too.
        events.clear();
        return String.join( ", ", described );
    }

    @Test
    public void valueListenersSeeEachChangeUntilRemoved() throws Exception
    {
        String ref = string( "getReference", q( "listen/value" ) );
        assertTrue( bool( "query_addValueListener", q( ref ) ) );
        // The first event arrives on registration, even where there is no data, with exists false.
        JSONObject first = one( "dbref:value:changed" );
        assertEquals( ref, first.getString( "id" ) );
        assertFalse( first.getJSONObject( "snapshot" ).getBoolean( "exists" ) );

        call( "databaseReference_setValue", q( ref ) + typed( "\"a\"" ) + "null" );
        assertEquals( "a", one( "dbref:value:changed" ).getJSONObject( "snapshot" ).getString( "value" ) );

        assertTrue( bool( "query_removeValueListener", q( ref ) ) );
        call( "databaseReference_setValue", q( ref ) + typed( "\"b\"" ) + "null" );
        // After removal, a write produces no value event.
        assertEquals( 0, take( "dbref:value:changed" ).size() );

        // listeners still on when the context is disposed leave the database with it
        call( "query_addValueListener", q( ref ) );
        // Leaves two listeners registered, one on the reference and one on an ordered query, when
        // the context is disposed.
        call( "query_addValueListener", q( string( "query_orderByKey", q( ref ) ) ) );
        take( "dbref:value:changed" );
        context.dispose();
        // The write goes straight through the SDK rather than the disposed context. The absence of
        // any value event shows both listeners were detached.
        FirebaseDatabase.getInstance().getReference( "listen/value/k" ).setValue( "c", null, null );
        ExampleHost.idle();
        assertEquals( 0, take( "dbref:value:changed" ).size() );
    }

    @Test
    public void childListenersSeeChildrenComeChangeMoveAndGo() throws Exception
    {
        String ref = string( "getReference", q( "listen/children" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "{\"a\":{\"n\":1},\"b\":{\"n\":2}}" ) + "null" );
        events.clear();
        assertTrue( bool( "query_addChildListener", q( ref ) ) );
        // The initial events list the existing children in key order, each naming the key of its
        // previous sibling.
        assertEquals( "added a, added b after a", childEvents() );

        call( "databaseReference_updateChildren", q( ref ) + typed( "{\"b/n\":3,\"c\":true}" ) );
        take( "dbref:updatechildren:complete" );
        // Within one update, added c is reported before changed b.
        assertEquals( "added c after b, changed b after a", childEvents() );

        String a = child( ref, "a" );
        call( "databaseReference_setValue", q( a ) + typed( "{\"n\":1}" ) + q( "z" ) );
        take( "dbref:setvalue:complete" );
        // Children with a priority sort after those without, so giving a the priority z moves it
        // after c. Both the moved and the changed events then name c as the previous sibling.
        assertEquals( "moved a after c, changed a after c", childEvents() );

        call( "databaseReference_removeValue", q( a ) );
        take( "dbref:removevalue:complete" );
        // Removal events carry no previousChildName.
        assertEquals( "removed a", childEvents() );

        assertTrue( bool( "query_removeChildListener", q( ref ) ) );
        call( "databaseReference_removeValue", q( ref ) );
        take( "dbref:removevalue:complete" );
        // After the listener is removed, deleting the parent produces no child events.
        assertEquals( "", childEvents() );
    }

    @Test
    public void queriesOrderFilterAndLimit() throws Exception
    {
        String ref = string( "getReference", q( "query/scores" ) );
        call( "databaseReference_setValue", q( ref )
                + typed( "{\"a\":{\"score\":5},\"b\":{\"score\":1},\"c\":{\"score\":9},\"d\":{\"score\":7},\"e\":{\"score\":5}}" ) + "null" );
        // Ordered by score: b 1, a 5, e 5, d 7, c 9, with ties broken by key.
        String byScore = string( "query_orderByChild", q( ref ) + q( "score" ) );

        String fromFive = string( "query_startAt", q( byScore ) + typed( "5" ) + "null" );
        // startAt 5 followed by limitToFirst 2 keeps a and e, the first two scores of at least 5.
        String firstTwo = string( "query_limitToFirst", q( fromFive ) + "2" );
        events.clear();
        call( "query_addChildListener", q( firstTwo ) );
        assertEquals( "added a, added e after a", childEvents() );

        // endAt 5 with key a stops at a, so e (score 5, key after a) is left out, giving b,a.
        call( "query_addValueListener", q( string( "query_endAt", q( byScore ) + typed( "5" ) + q( "a" ) ) ) );
        assertEquals( "b,a", valueKeys() );
        call( "query_addValueListener", q( string( "query_equalTo", q( byScore ) + typed( "9" ) + "null" ) ) );
        assertEquals( "c", valueKeys() );
        // limitToLast 2 keeps the two highest scores, d 7 and c 9.
        call( "query_addValueListener", q( string( "query_limitToLast", q( byScore ) + "2" ) ) );
        assertEquals( "d,c", valueKeys() );

        // After b becomes 6 and then a becomes 10, the range from 5 holds e 5, b 6, d 7, c 9, a
        // 10. Its first two are e and b, so a leaves and b enters after e.
        call( "databaseReference_setValue", q( child( ref, "b/score" ) ) + typed( "6" ) + "null" );
        events.clear();
        call( "databaseReference_setValue", q( child( ref, "a/score" ) ) + typed( "10" ) + "null" );
        assertEquals( "removed a, added b after e", childEvents() );
    }

    @Test
    public void orderByKeyPriorityAndValueFollowFirebasesOrder() throws Exception
    {
        String ref = string( "getReference", q( "query/order" ) );
        call( "databaseReference_setValue", q( ref )
                + typed( "{\"b\":\"s\",\"10\":{\"x\":1},\"9\":3,\"a\":true,\"-1\":false,\"z\":2.5}" ) + "null" );
        call( "databaseReference_setValue", q( child( ref, "a" ) ) + typed( "true" ) + q( "x" ) );
        call( "databaseReference_setValue", q( child( ref, "b" ) ) + typed( "\"s\"" ) + q( "2" ) );

        call( "query_addValueListener", q( string( "query_orderByKey", q( ref ) ) ) );
        // Keys that read as integers come first in numeric order (-1, 9, 10), then the other keys
        // as strings.
        assertEquals( "-1,9,10,a,b,z", valueKeys() );
        call( "query_addValueListener", q( string( "query_orderByValue", q( ref ) ) ) );
        // Value order is false, then true, then numbers ascending (2.5, 3), then strings, then
        // objects, giving -1,a,z,9,b,10.
        assertEquals( "-1,a,z,9,b,10", valueKeys() );
        call( "query_addValueListener", q( string( "query_orderByPriority", q( ref ) ) ) );
        // Children without a priority come first by key (-1,9,10,z), then string priorities, where
        // "2" sorts before "x", so b comes before a.
        assertEquals( "-1,9,10,z,b,a", valueKeys() );
    }

    @Test
    public void unknownIdentifiersMatchNothing() throws Exception
    {
        // For an unknown identifier, the query functions return an empty string and the listener
        // functions return false.
        String unknown = q( "/nothing/" );
        assertEquals( "", string( "query_orderByValue", unknown ) );
        assertEquals( "", string( "query_startAt", unknown + typed( "1" ) + "null" ) );
        assertEquals( "", string( "query_limitToLast", unknown + "1" ) );
        assertFalse( bool( "query_addValueListener", unknown ) );
        assertFalse( bool( "query_addChildListener", unknown ) );
        assertFalse( bool( "query_removeValueListener", unknown ) );
    }

    @Test
    public void snapshotsBecomeJsonWithKeyPriorityValueAndChildren() throws Exception
    {
        String ref = string( "getReference", q( "json/list" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "[\"x\",{\"y\":1}]" ) + q( "p" ) );
        call( "query_addChildListener", q( ref ) );
        // The second added child is index 1 of the stored array, so its previous sibling is 0.
        JSONObject second = take( "dbref:child:added" ).get( 1 );
        assertEquals( "0", second.getString( "previousChildName" ) );
        // Child snapshots leave out priority when none is set and list nested children in the same
        // shape.
        assertEquals( "{\"exists\":true,\"key\":\"1\",\"value\":{\"y\":1},\"children\":[{\"exists\":true,\"key\":\"y\",\"value\":1}]}",
                second.getJSONObject( "snapshot" ).toString() );

        call( "databaseReference_once", q( ref ) );
        JSONObject snapshot = one( "dbref:once:complete" ).getJSONObject( "snapshot" );
        assertEquals( "list", snapshot.getString( "key" ) );
        assertEquals( "p", snapshot.getString( "priority" ) );
        // An array value stays a JSON array under value, while children still lists its two
        // elements.
        assertEquals( "[\"x\",{\"y\":1}]", snapshot.getJSONArray( "value" ).toString() );
        assertEquals( 2, snapshot.getJSONArray( "children" ).length() );
    }

}
