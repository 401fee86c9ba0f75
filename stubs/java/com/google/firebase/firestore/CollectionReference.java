package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's CollectionReference (Firestore is not served): one collection of
 * the in-memory stand-in.
 */
public final class CollectionReference extends Query {

    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, null);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(mFirestore, mCollectionPath + "/" + documentPath);
    }

    /**
     * Writes a new document with a random 20-character id, as Firestore does.
     */
    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        // The task completes at once here; Firestore's task completes when the backend
        // acknowledges the write.
        mFirestore.write(mCollectionPath + "/" + id, data, false);
        return Tasks.forResult(document(id.toString()));
    }
}
