package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's SnapshotMetadata (Firestore is not served). Writes to the
 * in-memory stand-in are done at once, so no snapshot has pending writes.
 */
public final class SnapshotMetadata {

    SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        // Firestore returns true while local writes are unsent.
        return false;
    }
}
