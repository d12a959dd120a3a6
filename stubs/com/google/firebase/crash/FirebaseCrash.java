// Stand-in for Firebase Crash Reporting's FirebaseCrash: messages are written to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    /**
     * Writes to Logcat only; Firebase keeps the message for the next crash report.
     */
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
