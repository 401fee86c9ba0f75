package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's ListenerRegistration (Firestore is not served).
 */
public interface ListenerRegistration {

    void remove();
}
