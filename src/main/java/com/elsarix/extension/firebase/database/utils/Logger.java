/*
 * Formats a message with String.format and writes it as an Android debug log line.
 */
package com.elsarix.extension.firebase.database.utils;

import android.util.Log;

public class Logger
{

    public static void d( String tag, String format, Object... args )
    {
        Log.d( tag, String.format( format, args ) );
    }

}
