// Stand-in for Firebase Authentication's FirebaseAuth: there is no sign-in server, so every sign-in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new WeakHashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = INSTANCES.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            INSTANCES.put(app, auth);
        }
        return auth;
    }

    /** Null unless a test signed a user in through signInForTest. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Always fails: no credentials are accepted here. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Empty arguments fail the Task here; the real one throws instead.
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        result.setException(new FirebaseException("Sign-in refused: there is no authentication server"));
        return result.getTask();
    }

    /** Test-only: makes a user with this uid the signed-in user, as a test's own sign-in. App code never calls it. */
    public synchronized void signInForTest(String uid) {
        currentUser = new FirebaseUser(uid);
    }
}
