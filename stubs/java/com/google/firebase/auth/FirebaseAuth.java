package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth's FirebaseAuth (Firebase Auth is not served). It reaches no sign-in
 * service, so it cannot check a custom token: a sign-in with any non-empty token succeeds, one
 * with an empty token fails.
 */
public final class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        // The result is null here, where Firebase gives an AuthResult holding the signed-in user.
        return Tasks.forResult(null);
    }
}
