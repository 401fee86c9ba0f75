package com.google.firebase.firestore;

import java.util.List;

/**
 * Stand-in for Cloud Firestore's QuerySnapshot (Firestore is not served): the changes of a query
 * result since the listener's last snapshot.
 */
public final class QuerySnapshot {

    /**
     * Changes only; Firestore's snapshot also lists all result documents.
     */
    private final List<DocumentChange> mDocumentChanges;

    QuerySnapshot(List<DocumentChange> documentChanges) {
        mDocumentChanges = documentChanges;
    }

    public List<DocumentChange> getDocumentChanges() {
        return mDocumentChanges;
    }
}
