// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue
{
    /** A marker that a write replaces with the current time in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap( ".sv", "timestamp" );
}
