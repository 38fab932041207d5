// A small working replacement of the Firebase Realtime Database Android SDK, which no registry
// here serves: one in-memory database per process, client and server in one (see README.md).
package com.google.firebase.database;

public interface ChildEventListener
{
    void onChildAdded( DataSnapshot snapshot, String previousChildName );

    void onChildChanged( DataSnapshot snapshot, String previousChildName );

    void onChildRemoved( DataSnapshot snapshot );

    void onChildMoved( DataSnapshot snapshot, String previousChildName );

    void onCancelled( DatabaseError error );
}
