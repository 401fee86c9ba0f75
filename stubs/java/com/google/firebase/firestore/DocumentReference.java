package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Cloud Firestore's DocumentReference (Firestore is not served): one document of the
 * in-memory stand-in.
 */
public final class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public String getId() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(mFirestore, mPath + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        mFirestore.write(mPath, data, options.isMerge());
        return Tasks.forResult(null);
    }

    /**
     * The listener gets the document now and again whenever it changes.
     */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        // The metadataChanges argument is ignored and a run with unchanged data is dropped, so a
        // listener never sees the metadata-only events Firestore sends with
        // MetadataChanges.INCLUDE.
        return mFirestore.watch(new Runnable() {
            private boolean mNotified;
            private Map<String, Object> mLastData;

            @Override
            public void run() {
                Map<String, Object> data = mFirestore.read(mPath);
                if (mNotified && Objects.equals(data, mLastData)) {
                    return;
                }
                mNotified = true;
                mLastData = data;
                listener.onEvent(new DocumentSnapshot(getId(), data), null);
            }
        });
    }
}
