/*
 * Drives the extension end to end without a device. run sets up a Robolectric activity,
 * initializes the extension and builds one context, then passes each line of the calls file to the
 * FREFunction of that name. arguments and toFREObject turn the rest of each line into FREObjects.
 * After every call, idle drains the main looper, so the events the listener prints appear under
 * the call that caused them. That one context is the only state the calls share.
 */
package com.elsarix.extension.firebase.database.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseExtension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

/**
 * The example host. It does the AIR runtime's part, under Robolectric, which stands in for Android:
 * it loads the extension, creates its context and runs the calls in the file that -Dcalls names,
 * one a line: a function's name and its arguments as JSON values. After each call it prints the
 * result and the status events that arrived.
 *
 * mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith( RobolectricTestRunner.class )
public class ExampleHost
{

    @Test
    public void run() throws Exception
    {
        // Set before initialize, so that extension code asking the wrapper for its activity finds
        // one.
        AndroidActivityWrapper.GetAndroidActivityWrapper().activity = Robolectric.setupActivity( Activity.class );

        DatabaseExtension extension = new DatabaseExtension();
        extension.initialize();
        FREContext context = extension.createContext( "" );
        context.statusEventListener = ( code, level ) -> System.out.println( "    event " + code + " " + level );
        Map<String, FREFunction> functions = context.getFunctions();

        for ( String line : Files.readAllLines( Paths.get( System.getProperty( "calls", "example/calls.txt" ) ) ) )
        {
            // Splits into at most two parts, the name and the raw argument text; for example f "a"
            // 3 gives f and "a" 3.
            String[] call = line.trim().split( "\\s+", 2 );
            // A blank line trims to the empty string, whose split yields one empty part, so it is
            // skipped here like a # line.
            if ( call[ 0 ].isEmpty() || call[ 0 ].startsWith( "#" ) ) continue;
            // A name missing from the map gives null, so this call throws and ends the run.
            FREObject result = functions.get( call[ 0 ] ).call( context, arguments( call.length > 1 ? call[ 1 ] : "" ) );
            System.out.println( line.trim() + "  ->  " + result );
            // Runs before the next line is read, so events from this call print beneath its
            // result.
            idle();
        }

        context.dispose();
        extension.dispose();
    }


    /** The arguments of a call, as AIR turns ActionScript values into FREObjects. */
    public static FREObject[] arguments( String jsonValues ) throws Exception
    {
        JSONArray values = new JSONArray();
        JSONTokener tokener = new JSONTokener( jsonValues.trim() );
        // Reads JSON values separated by whitespace one after another; "a" 3 {"b":true} yields
        // three arguments, and empty text yields none.
        while ( tokener.more() )
        {
            values.put( tokener.nextValue() );
        }
        FREObject[] arguments = new FREObject[ values.length() ];
        for ( int i = 0; i < arguments.length; i++ )
        {
            arguments[ i ] = toFREObject( values.get( i ) );
        }
        return arguments;
    }


    /**
     * Maps JSON recursively onto AIR values. Objects become Object instances with the same
     * properties, and arrays become FREArrays of the same length. Integer stays an int, while
     * every other Number, such as a Long, becomes a double. Any other input, such as
     * JSONObject.NULL, gives null.
     */
    public static FREObject toFREObject( Object json ) throws Exception
    {
        if ( json instanceof JSONObject )
        {
            FREObject object = FREObject.newObject( "Object", null );
            for ( Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); )
            {
                String key = keys.next();
                object.setProperty( key, toFREObject( ((JSONObject) json).get( key ) ) );
            }
            return object;
        }
        if ( json instanceof JSONArray )
        {
            FREArray array = FREArray.newArray( ((JSONArray) json).length() );
            for ( int i = 0; i < array.getLength(); i++ )
            {
                array.setObjectAt( i, toFREObject( ((JSONArray) json).get( i ) ) );
            }
            return array;
        }
        if ( json instanceof String ) return FREObject.newObject( (String) json );
        if ( json instanceof Boolean ) return FREObject.newObject( (Boolean) json );
        if ( json instanceof Integer ) return FREObject.newObject( (Integer) json );
        if ( json instanceof Number ) return FREObject.newObject( ((Number) json).doubleValue() );
        return null;
    }


    /** Runs what is posted to the main looper until nothing more comes, also from other threads. */
    public static void idle() throws InterruptedException
    {
        // Each busy check resets the count. The method therefore returns only after the looper
        // stays idle through four checks after the last work, or five if there was none. The 20 ms
        // sleeps give other threads time to post work.
        for ( int quiet = 0; quiet < 5; quiet++ )
        {
            if ( !shadowOf( Looper.getMainLooper() ).isIdle() )
            {
                shadowOf( Looper.getMainLooper() ).idle();
                quiet = 0;
            }
            Thread.sleep( 20 );
        }
    }

}
