package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Cloud Firestore's FirebaseFirestore (Firestore is not served): a small working
 * database kept in memory for the life of the process. Documents are kept by path ("chats/42/
 * messages/x1"); a write is done at once, and every snapshot listener is then given the changes
 * it sees on the main thread, as with Firestore.
 */
public final class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // In the order in which the documents were first written.
    private final Map<String, Map<String, Object>> mDocuments = new LinkedHashMap<>();
    private final List<Runnable> mWatchers = new CopyOnWriteArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * A server timestamp is written as the time of the write.
     */
    synchronized void write(String documentPath, Map<String, Object> data, boolean merge) {
        // Merging replaces each top-level field whole, so a nested map written with merge
        // overwrites the stored map; Firestore instead merges nested maps key by key.
        Map<String, Object> document = merge && mDocuments.containsKey(documentPath)
                ? new HashMap<>(mDocuments.get(documentPath)) : new HashMap<>();
        Date now = new Date();
        for (Map.Entry<String, Object> field : data.entrySet()) {
            // Any FieldValue is stored as the client's Date for this write, while Firestore fills
            // in the server's time and reads it back as a Timestamp, not a Date.
            document.put(field.getKey(), field.getValue() instanceof FieldValue ? now : field.getValue());
        }
        mDocuments.put(documentPath, document);
        for (Runnable watcher : mWatchers) {
            mMainHandler.post(watcher);
        }
    }

    /**
     * A copy of the document's fields, or null when there is no such document.
     */
    synchronized Map<String, Object> read(String documentPath) {
        Map<String, Object> document = mDocuments.get(documentPath);
        return document == null ? null : new HashMap<>(document);
    }

    /**
     * Copies of the documents of a collection by id, in the order they were first written.
     */
    synchronized LinkedHashMap<String, Map<String, Object>> readCollection(String collectionPath) {
        LinkedHashMap<String, Map<String, Object>> documents = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : mDocuments.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                documents.put(path.substring(prefix.length()), new HashMap<>(document.getValue()));
            }
        }
        return documents;
    }

    /**
     * Runs the watcher on the main thread now and after every write, until it is removed.
     */
    ListenerRegistration watch(Runnable watcher) {
        mWatchers.add(watcher);
        mMainHandler.post(watcher);
        return () -> {
            mWatchers.remove(watcher);
            mMainHandler.removeCallbacks(watcher);
        };
    }
}
