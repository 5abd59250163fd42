// Stand-in for Firebase Realtime Database's snapshot: a key and the (unchanging) value found there.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        String[] parts = FirebaseDatabase.join(new String[0], path);
        return new DataSnapshot(parts[parts.length - 1], FirebaseDatabase.get(value, parts));
    }

    public String getKey() {
        return key;
    }

    /** A Map for a node, the value for a leaf, null where nothing is. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
