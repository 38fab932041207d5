// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

public class Transaction
{
    public interface Handler
    {
        Result doTransaction( MutableData currentData );

        void onComplete( DatabaseError error, boolean committed, DataSnapshot currentData );
    }

    /** A step's answer: the data to write, or null to abort. */
    public static class Result
    {
        final Node data;

        private Result( Node data )
        {
            this.data = data;
        }
    }

    /**
     * Here an abort is told apart only by null data, while the SDK's Result also carries a success
     * flag that isSuccess returns.
     */
    public static Result success( MutableData resultData ) { return new Result( resultData.node() ); }

    public static Result abort() { return new Result( null ); }
}
