package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's FieldValue (Firestore is not served).
 */
public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /**
     * Written as the time of the write, a java.util.Date.
     */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
