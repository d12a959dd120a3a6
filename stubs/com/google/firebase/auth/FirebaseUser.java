// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user (only a test can sign one in).
package com.google.firebase.auth;

public class FirebaseUser {
    /**
     * Unlike Firebase, this stub has no getUid() to read the uid back.
     */
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
