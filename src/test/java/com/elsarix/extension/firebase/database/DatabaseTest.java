/*
 * Drives the database and reference functions end to end. Each test gets references by path,
 * writes through the context functions, and checks both the return values and the status events
 * recorded by the fixture. A return value only says whether a call was accepted. The outcome of a
 * write arrives later as a complete or error event whose id is the reference identifier. The
 * connectivity tests switch goOffline and goOnline to show which writes wait, which are cancelled
 * and which run on disconnect.
 */
package com.elsarix.extension.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsarix.extension.firebase.database.example.ExampleHost;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The database and reference functions, called through the context.
 */
public class DatabaseTest extends ContextFixture
{

    @Test
    public void sdkVersion() throws Exception
    {
        // Compares against the SDK directly, so the function passes the version string through
        // unchanged.
        assertEquals( FirebaseDatabase.getSdkVersion(), string( "getSdkVersion", "" ) );
    }

    @Test
    public void writesMadeOfflineCompleteWhenOnlineAgain() throws Exception
    {
        String ref = string( "getReference", q( "connection/a" ) );
        call( "goOffline", "" );
        // While offline, setValue still returns true and the local cache answers the read, but no
        // completion is reported yet.
        assertTrue( bool( "databaseReference_setValue", q( ref ) + typed( "\"x\"" ) + "null" ) );
        assertEquals( "x", read( ref ) );
        assertEquals( 0, take( "dbref:setvalue:complete" ).size() );

        call( "goOnline", "" );
        // Only after goOnline sends the queued write does its completion event arrive.
        assertEquals( ref, one( "dbref:setvalue:complete" ).getString( "id" ) );
    }

    @Test
    public void purgeCancelsTheWaitingWrites() throws Exception
    {
        String ref = string( "getReference", q( "purge/a" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "1" ) + "null" );
        // Drains the first write's completion so it cannot be mistaken for the queued one.
        take( "dbref:setvalue:complete" );
        call( "goOffline", "" );
        call( "databaseReference_setValue", q( ref ) + typed( "2" ) + "null" );

        call( "purgeOutstandingWrites", "" );
        JSONObject error = one( "dbref:setvalue:error" );
        assertEquals( -25, error.getInt( "errorCode" ) );
        assertEquals( ref, error.getString( "id" ) );
        // The read gives 1, so the purged write of 2 was also dropped from the local view.
        assertEquals( 1, read( ref ) );
        call( "goOnline", "" );
        // Reconnecting sends nothing, because the purged write is gone.
        assertEquals( 0, take( "dbref:setvalue:complete" ).size() );
    }

    @Test
    public void referencesAreIdentifiedByTheirPath() throws Exception
    {
        // Identifiers are paths with a leading and a trailing slash: users/abc becomes
        // /users/abc/, and the empty path becomes the root, /.
        assertEquals( "/users/abc/", string( "getReference", q( "users/abc" ) ) );
        assertEquals( "/", string( "getReference", q( "" ) ) );
        assertEquals( "/users/abc/", string( "getReferenceFromUrl", q( "https://example.firebaseio.com/users/abc" ) ) );
        // An empty string or a URL that is not a database URL yields an empty identifier.
        assertEquals( "", string( "getReferenceFromUrl", q( "" ) ) );
        assertEquals( "", string( "getReferenceFromUrl", q( "ftp://example.com/users" ) ) );

        // Once disposed, the identifier is unknown, so getKey returns an empty string.
        call( "databaseReference_dispose", q( "/users/abc/" ) );
        assertEquals( "", string( "databaseReference_getKey", q( "/users/abc/" ) ) );
    }

    @Test
    public void navigation() throws Exception
    {
        String ref = string( "getReference", q( "nav" ) );
        // child accepts a path of several segments: /nav/ plus a/b gives /nav/a/b/, whose key is
        // its last segment, b.
        String child = string( "databaseReference_child", q( ref ) + q( "a/b" ) );
        assertEquals( "/nav/a/b/", child );
        assertEquals( "b", string( "databaseReference_getKey", q( child ) ) );
        assertEquals( "/nav/a/", string( "databaseReference_getParent", q( child ) ) );
        assertEquals( "/", string( "databaseReference_getRoot", q( child ) ) );
        // The root has no parent, which shows as an empty identifier.
        assertEquals( "", string( "databaseReference_getParent", q( "/" ) ) );

        String first = string( "databaseReference_push", q( ref ) ), second = string( "databaseReference_push", q( ref ) );
        assertTrue( first.startsWith( "/nav/" ) );
        // Push keys sort in the order they were created, so the first identifier compares lower
        // than the second.
        assertTrue( first.compareTo( second ) < 0 );
    }

    @Test
    public void setValueWritesObjectsWithPriorityAndServerTime() throws Exception
    {
        String ref = string( "getReference", q( "write/item" ) );
        long before = System.currentTimeMillis();
        // The third argument sets priority p1. The when field is typed as a ServerValue TIMESTAMP,
        // and the database resolves it to milliseconds, which are checked against before below.
        assertTrue( bool( "databaseReference_setValue", q( ref )
                + typed( "{\"name\":\"x\",\"n\":3,\"tags\":[\"a\",\"b\"],\"when\":{\"_dt_type\":\"ServerValue\",\"_dt_value\":\"TIMESTAMP\"}}" )
                + q( "p1" ) ) );
        assertEquals( ref, one( "dbref:setvalue:complete" ).getString( "id" ) );

        call( "databaseReference_once", q( ref ) );
        JSONObject snapshot = one( "dbref:once:complete" ).getJSONObject( "snapshot" );
        assertEquals( "p1", snapshot.getString( "priority" ) );
        JSONObject value = snapshot.getJSONObject( "value" );
        assertEquals( "x", value.getString( "name" ) );
        // Whole numbers come back as int, 3 and not 3.0.
        assertEquals( 3, value.get( "n" ) );
        assertEquals( "[\"a\",\"b\"]", value.getJSONArray( "tags" ).toString() );
        assertTrue( value.getLong( "when" ) >= before );
    }

    @Test
    public void updateChildrenChangesOnlyTheNamedChildren() throws Exception
    {
        String ref = string( "getReference", q( "update" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "{\"a\":1,\"b\":2}" ) + "null" );
        // A key with a slash writes a nested path, so c/d creates c with child d. The unnamed a
        // keeps its value, giving {"a":1,"b":3,"c":{"d":4}}.
        assertTrue( bool( "databaseReference_updateChildren", q( ref ) + typed( "{\"b\":3,\"c/d\":4}" ) ) );
        assertEquals( ref, one( "dbref:updatechildren:complete" ).getString( "id" ) );
        assertEquals( "{\"a\":1,\"b\":3,\"c\":{\"d\":4}}", read( ref ).toString() );
    }

    @Test
    public void removeValue() throws Exception
    {
        String ref = string( "getReference", q( "remove" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "true" ) + "null" );
        assertTrue( bool( "databaseReference_removeValue", q( ref ) ) );
        assertEquals( ref, one( "dbref:removevalue:complete" ).getString( "id" ) );

        call( "databaseReference_once", q( ref ) );
        // A removed location gives a snapshot holding only exists false, with no key or value.
        assertEquals( "{\"exists\":false}", one( "dbref:once:complete" ).getJSONObject( "snapshot" ).toString() );
    }

    @Test
    public void keepSyncedNeedsAKnownReferenceOrQuery() throws Exception
    {
        String ref = string( "getReference", q( "synced" ) );
        String query = string( "query_orderByKey", q( ref ) );
        // Both references and stored queries are accepted, and the boolean reports whether the
        // identifier was found.
        assertTrue( bool( "query_keepSynced", q( ref ) + "true" ) );
        assertTrue( bool( "query_keepSynced", q( query ) + "false" ) );
        assertFalse( bool( "query_keepSynced", q( "/unknown/" ) + "true" ) );
    }

    @Test
    public void transactionsCommitTheAnswerOrAbort() throws Exception
    {
        String ref = string( "getReference", q( "transaction/counter" ) );
        call( "databaseReference_setValue", q( ref ) + typed( "1" ) + "null" );

        // The returned tid ties the later doTransaction steps and answers to this run.
        String tid = string( "databaseReference_runTransaction", q( ref ) + "true" );
        // The step runs on the database worker, which blocks until an answer is given, so the test
        // waits until it is waiting before reading the event.
        awaitTransactionStep();
        JSONObject step = one( "doTransaction" );
        assertEquals( tid, step.getString( "tid" ) );
        assertEquals( 1, step.getJSONObject( "mutableData" ).getInt( "value" ) );
        // The answer repeats the reference, the tid and the step's dataid, and gives a resultData
        // whose valueWithProperties is the typed new value, 2.
        call( "databaseReference_resultForTransaction", q( ref ) + q( tid ) + q( step.getString( "dataid" ) )
                + "{\"shouldAbort\":false,\"resultData\":{\"priority\":null,\"valueWithProperties\":" + typed( "2" ) + "}}" );
        assertEquals( 2, one( "dbref:transaction:complete" ).getJSONObject( "snapshot" ).getInt( "value" ) );

        tid = string( "databaseReference_runTransaction", q( ref ) + "true" );
        awaitTransactionStep();
        call( "databaseReference_resultForTransaction", q( ref ) + q( tid ) + q( one( "doTransaction" ).getString( "dataid" ) )
                + "{\"shouldAbort\":true,\"resultData\":{\"valueWithProperties\":" + typed( "3" ) + "}}" );
        // shouldAbort true discards the offered 3 and reports the run as aborted.
        assertEquals( "aborted", one( "dbref:transaction:error" ).getString( "errorDescription" ) );

        tid = string( "databaseReference_runTransaction", q( ref ) + "true" );
        awaitTransactionStep();
        // A null answer also aborts, and the read still shows 2 from the first, committed run.
        call( "databaseReference_resultForTransaction", q( ref ) + q( tid ) + q( one( "doTransaction" ).getString( "dataid" ) ) + "null" );
        assertEquals( "aborted", one( "dbref:transaction:error" ).getString( "errorDescription" ) );
        assertEquals( 2, read( ref ) );
    }

    @Test
    public void onDisconnectWritesHappenWhenGoingOffline() throws Exception
    {
        String set = string( "getReference", q( "presence/set" ) ), remove = string( "getReference", q( "presence/remove" ) );
        String update = string( "getReference", q( "presence/update" ) ), cancelled = string( "getReference", q( "presence/cancelled" ) );
        for ( String ref : Arrays.asList( set, remove, update, cancelled ) )
        {
            // All four start as online so that each disconnect operation has something to change.
            call( "databaseReference_setValue", q( ref ) + typed( "{\"state\":\"online\"}" ) + "null" );
        }
        assertTrue( bool( "databaseReference_onDisconnect_setValue", q( set ) + typed( "\"offline\"" ) + "null" ) );
        assertTrue( bool( "databaseReference_onDisconnect_removeValue", q( remove ) ) );
        assertTrue( bool( "databaseReference_onDisconnect_updateChildren", q( update ) + typed( "{\"state\":\"away\"}" ) ) );
        assertTrue( bool( "databaseReference_onDisconnect_setValue", q( cancelled ) + typed( "\"offline\"" ) + "null" ) );
        // cancel drops the pending disconnect write on cancelled, so it keeps its online value.
        assertTrue( bool( "databaseReference_onDisconnect_cancel", q( cancelled ) ) );
        // Nothing is applied while connected: remove still holds its value.
        assertEquals( "{\"state\":\"online\"}", read( remove ).toString() );

        // Going offline applies the registered disconnect operations, as the reads below show.
        call( "goOffline", "" );
        assertEquals( "offline", read( set ) );
        assertNull( read( remove ) );
        assertEquals( "{\"state\":\"away\"}", read( update ).toString() );
        assertEquals( "{\"state\":\"online\"}", read( cancelled ).toString() );
        // Leaves the shared database online again for the other tests of the class.
        call( "goOnline", "" );
    }

    @Test
    public void typedValuesConvertAsTheDatabaseTakesThem() throws Exception
    {
        // Converts directly without a context call. Numbers become doubles (3.0), null fields and
        // null list items are dropped, and only the TIMESTAMP marker becomes
        // ServerValue.TIMESTAMP, while NOW stays a plain two-entry map.
        Object value = ObjectTypeUtils.valueFromValueWithProperties( ExampleHost.toFREObject( new JSONObject(
                typed( "{\"n\":3,\"gone\":null,\"list\":[1,null,\"b\"],\"when\":{\"_dt_type\":\"ServerValue\",\"_dt_value\":\"TIMESTAMP\"},"
                        + "\"other\":{\"_dt_type\":\"ServerValue\",\"_dt_value\":\"NOW\"}}" ) ) ) );
        Map<?, ?> map = (Map<?, ?>) value;
        assertEquals( 3.0, map.get( "n" ) );
        assertFalse( map.containsKey( "gone" ) );
        assertEquals( Arrays.asList( 1.0, "b" ), map.get( "list" ) );
        assertEquals( ServerValue.TIMESTAMP, map.get( "when" ) );
        assertEquals( 2, ((Map<?, ?>) map.get( "other" )).size() );

        // These hand-written inputs have no keys or values lists, and both throw with the message
        // Invalid Type.
        for ( String invalid : new String[] { "{\"type\":\"Date\",\"value\":1}", "{\"type\":\"Array\",\"value\":[]}" } )
        {
            try
            {
                ObjectTypeUtils.valueFromValueWithProperties( ExampleHost.toFREObject( new JSONObject( invalid ) ) );
                fail( invalid );
            }
            catch ( Exception e )
            {
                assertEquals( "Invalid Type", e.getMessage() );
            }
        }
    }

    @Test
    public void mistakesGiveEmptyResultsOrReportedErrors() throws Exception
    {
        String unknown = q( "/unknown/" );
        // Unknown identifiers give false or an empty string and raise no event, as the events
        // check below confirms.
        assertFalse( bool( "databaseReference_setValue", unknown + typed( "1" ) + "null" ) );
        assertFalse( bool( "databaseReference_once", unknown ) );
        assertEquals( "", string( "databaseReference_child", unknown + q( "a" ) ) );
        assertEquals( "", string( "databaseReference_runTransaction", unknown + "true" ) );
        assertFalse( bool( "databaseReference_onDisconnect_cancel", unknown ) );

        String ref = string( "getReference", q( "mistakes" ) );
        // updateChildren needs a map, so a string or an array value is refused with false.
        assertFalse( bool( "databaseReference_updateChildren", q( ref ) + typed( "\"no map\"" ) ) );
        assertFalse( bool( "databaseReference_onDisconnect_updateChildren", q( ref ) + typed( "[1]" ) ) );
        // A path containing a dot is refused with an empty identifier.
        assertEquals( "", string( "getReference", q( "a.b" ) ) );
        // None of the mistakes above dispatched any event.
        assertEquals( Collections.emptyList(), events );

        // A null path is the one case here that reaches the exception handler: the call returns
        // null and exactly one error event is dispatched.
        assertNull( call( "databaseReference_child", q( ref ) + "null" ) );
        assertEquals( 1, events.size() );
        assertEquals( "error", events.get( 0 )[ 0 ] );
    }

}
