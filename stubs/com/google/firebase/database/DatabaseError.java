// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

public class DatabaseError
{
    static final int MAX_RETRIES    = -8;
    static final int WRITE_CANCELED = -25;

    private final int    code;
    private final String message;

    DatabaseError( int code, String message )
    {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
