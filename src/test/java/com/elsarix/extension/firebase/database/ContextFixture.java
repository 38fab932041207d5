/*
 * Builds a fresh extension and context before each test and disposes both after it, recording
 * status events in the events list instead of dispatching them. Tests call context functions by
 * name with JSON-encoded arguments, and ExampleHost.idle then runs whatever the call posted, so
 * the events are present before any assertion. take and one remove the events they match, so later
 * checks see only newer events. typed produces the nested type, value, keys and values shape that
 * the functions read as a typed ActionScript value.
 */
package com.elsarix.extension.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A context made as the AIR runtime makes it, behind the licence check (v set as a valid key would
 * set it), whose status events are collected. Each test uses paths of its own: the database is
 * shared by the tests of one class.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class ContextFixture
{
    protected DatabaseExtension        extension;
    protected DatabaseContext          context;
    protected Map<String, FREFunction> functions;
    /**
     * Each entry holds an event's code followed by its level string, which tests parse as a JSON
     * payload.
     */
    protected final List<String[]>     events = new ArrayList<>();

    @Before
    public void createContext()
    {
        extension = new DatabaseExtension();
        extension.initialize();
        context = (DatabaseContext) extension.createContext( "" );
        // The listener is hooked before any function is called, so every status event from the
        // calls lands in events.
        context.statusEventListener = ( code, level ) -> events.add( new String[] { code, level } );
        functions = context.getFunctions();
        context.v = true;
    }

    @After
    public void disposeContext()
    {
        context.dispose();
        extension.dispose();
    }

    /** Calls a function with arguments given as JSON values, then runs what it posted. */
    protected FREObject call( String function, String arguments ) throws Exception
    {
        FREObject result = functions.get( function ).call( context, ExampleHost.arguments( arguments ) );
        ExampleHost.idle();
        return result;
    }

    protected String string( String function, String arguments ) throws Exception
    {
        return call( function, arguments ).getAsString();
    }

    protected boolean bool( String function, String arguments ) throws Exception
    {
        return call( function, arguments ).getAsBool();
    }

    /** The payloads of the events with this code, in order, taken from the list. */
    protected List<JSONObject> take( String code ) throws Exception
    {
        List<JSONObject> taken = new ArrayList<>();
        // An explicit iterator lets matches be removed while walking, and non-matching events
        // stay. For example, events [a, b, a] taken with code a return two payloads and leave [b].
        for ( Iterator<String[]> it = events.iterator(); it.hasNext(); )
        {
            String[] event = it.next();
            if ( event[ 0 ].equals( code ) )
            {
                taken.add( new JSONObject( event[ 1 ] ) );
                it.remove();
            }
        }
        return taken;
    }

    /** The one event with this code, waited for a while, as a transaction's come from a worker. */
    protected JSONObject one( String code ) throws Exception
    {
        // Polls for up to 50 idle rounds and stops as soon as an event with the code appears. If
        // none arrives, take finds nothing and the size assertion fails.
        for ( int i = 0; i < 50 && events.stream().noneMatch( event -> event[ 0 ].equals( code ) ); i++ ) ExampleHost.idle();
        List<JSONObject> taken = take( code );
        assertEquals( "events " + code, 1, taken.size() );
        return taken.get( 0 );
    }

    /** The value at a reference, read with databaseReference_once. */
    protected Object read( String reference ) throws Exception
    {
        call( "databaseReference_once", q( reference ) );
        // opt gives null when the snapshot has no value, which tests use to check removal.
        return one( "dbref:once:complete" ).getJSONObject( "snapshot" ).opt( "value" );
    }

    protected static String q( String text )
    {
        return JSONObject.quote( text );
    }

    /** The ActionScript side's typed value (valueWithProperties) of a JSON value. */
    protected static String typed( String json ) throws Exception
    {
        // The text is wrapped in an array so that scalars such as 1 or "x" parse too, and the
        // first element is typed.
        return typed( new JSONArray( "[" + json + "]" ).get( 0 ) ).toString();
    }

    private static JSONObject typed( Object value ) throws Exception
    {
        JSONObject typed = new JSONObject();
        JSONArray keys = new JSONArray(), values = new JSONArray();
        if ( value instanceof JSONObject )
        {
            for ( Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); )
            {
                String key = it.next();
                keys.put( key );
                values.put( typed( ((JSONObject) value).get( key ) ) );
            }
        }
        else if ( value instanceof JSONArray )
        {
            for ( int i = 0; i < ((JSONArray) value).length(); i++ ) values.put( typed( ((JSONArray) value).get( i ) ) );
        }
        // Integer is checked before Number, so 3 becomes int and 2.5 becomes Number. JSONObject,
        // JSONObject.NULL and anything else fall through to Object.
        String type = value instanceof String ? "String" : value instanceof Boolean ? "Boolean"
                : value instanceof Integer ? "int" : value instanceof Number ? "Number"
                : value instanceof JSONArray ? "Array" : "Object";
        // For an object, keys and values line up by index. For an array, keys stay empty and
        // values hold the typed elements. Scalars get two empty lists.
        return typed.put( "type", type ).put( "value", value ).put( "keys", keys ).put( "values", values );
    }

    /** Waits until the database's worker waits in a transaction step for the answer. */
    protected static void awaitTransactionStep() throws Exception
    {
        // Looks for a thread named FirebaseDatabaseWorker in the WAITING state, idling between
        // checks, for up to 500 rounds before failing.
        for ( int i = 0; i < 500; i++ )
        {
            for ( Thread thread : Thread.getAllStackTraces().keySet() )
            {
                if ( thread.getName().equals( "FirebaseDatabaseWorker" ) && thread.getState() == Thread.State.WAITING ) return;
            }
            ExampleHost.idle();
        }
        fail( "no transaction step waits" );
    }
}
