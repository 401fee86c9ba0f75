package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's DocumentChange (Firestore is not served).
 */
public final class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    /**
     * Firestore's DocumentChange also gives the old and new indices, which this stub lacks.
     */
    private final Type mType;
    private final QueryDocumentSnapshot mDocument;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        mType = type;
        mDocument = document;
    }

    public Type getType() {
        return mType;
    }

    public QueryDocumentSnapshot getDocument() {
        return mDocument;
    }
}
