package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's DocumentSnapshot (Firestore is not served): a document's fields
 * when the snapshot was taken.
 */
public class DocumentSnapshot {

    private final String mId;
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    /**
     * Null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return mData;
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    /**
     * Makes an object of the class with its no-argument constructor and sets each field of the
     * document that it has a public setter for (field "txt" to setTxt); other fields are left out.
     * Null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        if (mData == null) {
            return null;
        }
        try {
            // Only setters are used here; Firestore's mapper also fills public fields, honors
            // @PropertyName and turns nested maps into objects.
            T object = valueType.getConstructor().newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1) {
                    String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    if (mData.containsKey(field)) {
                        method.invoke(object, convert(mData.get(field), method.getParameterTypes()[0]));
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            // A value outside int range is truncated here, where Firestore's mapper throws.
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return value;
    }
}
