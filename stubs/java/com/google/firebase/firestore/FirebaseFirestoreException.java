package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's FirebaseFirestoreException (Firestore is not served). The
 * in-memory stand-in has no failing operation, so it is never thrown.
 */
public class FirebaseFirestoreException extends Exception {
}
