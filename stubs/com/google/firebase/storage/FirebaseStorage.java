// Stand-in for Cloud Storage for Firebase's FirebaseStorage: objects are files under the folder named by the
// system property "firebase.storage.dir".
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        // A new object each call; Firebase reuses one per app.
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
