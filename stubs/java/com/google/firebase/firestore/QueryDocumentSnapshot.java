package com.google.firebase.firestore;

import java.util.Map;

/**
 * Stand-in for Cloud Firestore's QueryDocumentSnapshot (Firestore is not served): a document of a
 * query result, which always exists.
 */
public final class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
