package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's EventListener (Firestore is not served): gets snapshots.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
