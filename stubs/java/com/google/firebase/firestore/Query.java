package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's Query (Firestore is not served): the documents of a collection,
 * in the order of one field when asked. As with Firestore, ordering by a field leaves out the
 * documents that lack it; documents with equal values keep the order in which they were written.
 */
public class Query {

    final FirebaseFirestore mFirestore;
    final String mCollectionPath;
    private final String mOrderByField;

    Query(FirebaseFirestore firestore, String collectionPath, String orderByField) {
        mFirestore = firestore;
        mCollectionPath = collectionPath;
        mOrderByField = orderByField;
    }

    /**
     * Each call replaces the ordering field, unlike Firestore, where chained orderBy calls add
     * sort keys one after another.
     */
    public Query orderBy(String field) {
        return new Query(mFirestore, mCollectionPath, field);
    }

    /**
     * The listener gets the documents now, all as added, and then the changes of every write that
     * changes the result: removed documents first, then the added and modified ones in order.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mFirestore.watch(new Runnable() {
            private Map<String, Map<String, Object>> mLastResult;

            @Override
            public void run() {
                Map<String, Map<String, Object>> result = getResult();
                List<DocumentChange> changes = new ArrayList<>();
                if (mLastResult != null) {
                    for (Map.Entry<String, Map<String, Object>> document : mLastResult.entrySet()) {
                        if (!result.containsKey(document.getKey())) {
                            changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                                    new QueryDocumentSnapshot(document.getKey(), document.getValue())));
                        }
                    }
                }
                for (Map.Entry<String, Map<String, Object>> document : result.entrySet()) {
                    Map<String, Object> lastData = mLastResult == null ? null : mLastResult.get(document.getKey());
                    if (lastData == null || !lastData.equals(document.getValue())) {
                        changes.add(new DocumentChange(lastData == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED,
                                new QueryDocumentSnapshot(document.getKey(), document.getValue())));
                    }
                }
                if (mLastResult != null && changes.isEmpty()) {
                    return;
                }
                mLastResult = result;
                listener.onEvent(new QuerySnapshot(changes), null);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Map<String, Object>> getResult() {
        LinkedHashMap<String, Map<String, Object>> documents = mFirestore.readCollection(mCollectionPath);
        if (mOrderByField == null) {
            return documents;
        }
        List<Map.Entry<String, Map<String, Object>>> ordered = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            if (document.getValue().get(mOrderByField) != null) {
                ordered.add(document);
            }
        }
        // List.sort is stable, so documents with equal values keep their write order; Firestore
        // instead breaks such ties by document id.
        ordered.sort((a, b) -> ((Comparable) a.getValue().get(mOrderByField)).compareTo(b.getValue().get(mOrderByField)));
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : ordered) {
            result.put(document.getKey(), document.getValue());
        }
        return result;
    }
}
