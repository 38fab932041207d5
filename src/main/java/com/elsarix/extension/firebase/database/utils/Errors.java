/*
 * Collects the extension's error reporting in one place: every exception goes to the Android log
 * under the class's simple name.
 */
package com.elsarix.extension.firebase.database.utils;

import android.util.Log;

import com.adobe.fre.FREContext;

public class Errors
{

    public static final String TAG = Errors.class.getSimpleName();


    /**
     * Logs only, for use where no context is at hand.
     */
    public static void handleException( Exception e )
    {
        Log.e( TAG, "Exception", e );
    }


    /**
     * Logs the exception and reports its message to the ActionScript side as an "error" status
     * event.
     */
    public static void handleException( FREContext context, Exception e )
    {
        handleException( e );
        context.dispatchStatusEventAsync( "error", e.getMessage() );
    }

}
