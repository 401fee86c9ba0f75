package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's MetadataChanges (Firestore is not served). The in-memory
 * stand-in has no pending writes, so a snapshot's metadata never changes alone.
 */
public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
