/*
 * Checks the extension-level functions, the v switch and the context's wiring to the AIR activity
 * wrapper, using the fixture's fresh context. Because each test builds its own context, changing v
 * or disposing early affects only that test.
 */
package com.elsarix.extension.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import org.junit.Test;

import java.time.Duration;

/**
 * The extension's own functions, the licence check, the context's lifecycle and the persistence
 * setting. Only the persistence test uses the database here, so it gets one that nothing has used.
 */
public class ExtensionTest extends ContextFixture
{

    @Test
    public void extensionInfoNeedsNoKey() throws Exception
    {
        // With v false, the info functions still answer.
        context.v = false;
        assertTrue( bool( "isSupported", "" ) );
        assertEquals( "1.0", string( "version", "" ) );
        assertEquals( "Android", string( "implementation", "" ) );
    }

    @Test
    public void theRefusedKeyLeavesTheDatabaseFunctionsInert() throws Exception
    {
        // vV2 answers false for this key and leaves v false, after which the database functions
        // return empty or false.
        assertFalse( bool( "vV2", "\"any key\" 1" ) );
        assertFalse( context.v );
        assertEquals( "", string( "getReference", q( "users/abc" ) ) );
        assertFalse( bool( "setPersistenceEnabled", "true" ) );
    }

    @Test
    public void theContextRegistersWithTheActivityWrapperUntilDisposed()
    {
        AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        assertSame( context, DatabaseExtension.context );
        assertTrue( wrapper.resultListeners.contains( context ) );
        assertTrue( wrapper.stateListeners.contains( context ) );

        // controller() is called first, so the state and result callbacks run with it in place;
        // the test only requires that neither throws.
        context.controller();
        context.onActivityStateChanged( AndroidActivityWrapper.ActivityState.RESUMED );
        context.onActivityResult( 1, 0, null );

        context.dispose();
        assertFalse( wrapper.resultListeners.contains( context ) );
        assertFalse( wrapper.stateListeners.contains( context ) );
        // A second dispose is accepted and leaves the wrapper without state listeners.
        context.dispose();
        assertEquals( 0, wrapper.stateListeners.size() );

        // a dispatch that fails once the context, then the extension, is disposed is dropped
        int[] attempts = { 0 };
        // Counting attempts shows that each dispatchEvent tries the listener exactly once, with no
        // retry over five seconds of main-looper time.
        context.statusEventListener = ( code, level ) ->
        {
            attempts[ 0 ]++;
            throw new IllegalStateException( "disposed" );
        };
        context.dispatchEvent( "late", "" );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
        assertEquals( 1, attempts[ 0 ] );
        extension.dispose();
        context.dispatchEvent( "late", "" );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
        assertEquals( 2, attempts[ 0 ] );
    }

    @Test
    public void persistenceIsSetOnlyBeforeAnyOtherUse() throws Exception
    {
        // After getReference has used the database, the SDK no longer takes the setting, so the
        // second call returns false.
        assertTrue( bool( "setPersistenceEnabled", "true" ) );
        assertEquals( "/persistence/", string( "getReference", q( "persistence" ) ) );
        assertFalse( bool( "setPersistenceEnabled", "false" ) );
    }

}
