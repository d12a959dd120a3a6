// Stand-in for Firebase Realtime Database's ValueEventListener: told the value at a path, and each change of it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
