package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's SetOptions (Firestore is not served).
 */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /**
     * A set with this option writes the given fields into the document and keeps its other fields.
     */
    public static SetOptions merge() {
        return MERGE;
    }

    boolean isMerge() {
        return this == MERGE;
    }
}
