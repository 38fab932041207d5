// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

public interface ValueEventListener
{
    void onDataChange( DataSnapshot snapshot );

    void onCancelled( DatabaseError error );
}
