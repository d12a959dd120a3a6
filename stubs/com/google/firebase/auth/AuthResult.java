// Stand-in for Firebase Authentication's AuthResult: the result type of a sign-in Task (which never succeeds here).
package com.google.firebase.auth;

public interface AuthResult {
}
