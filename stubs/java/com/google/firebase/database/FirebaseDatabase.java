// Stand-in for Firebase Realtime Database (a server): an in-memory tree shared by the process.
// Nodes are maps, leaves are the values written; a write copies the maps on its path, so older
// trees stay whole and a snapshot is the subtree as it was. Value listeners hear the current
// value when added and after every write that alters it, on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** Empties the tree and drops every listener, for tests. */
    public static void reset() {
        instance.root = null;
        instance.registrations.clear();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join(new String[0], path));
    }

    void write(String[] path, Map<String, Object> values, final DatabaseReference ref,
               final DatabaseReference.CompletionListener listener) {
        Object old = root;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = put(root, join(path, entry.getKey()), 0, copy(entry.getValue()));
        }
        for (Registration registration : registrations) {
            Object value = get(root, registration.path);
            if (!Objects.equals(get(old, registration.path), value)) {
                deliver(registration, value);
            }
        }
        if (listener != null) {
            post(() -> listener.onComplete(null, ref));
        }
    }

    void listen(String[] path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        deliver(registration, get(root, path));
    }

    void unlisten(String[] path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && Arrays.equals(r.path, path));
    }

    private void deliver(final Registration registration, Object value) {
        String[] path = registration.path;
        final DataSnapshot snapshot = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], value);
        post(() -> {
            if (registrations.contains(registration)) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The path below base named by a slash-separated path. */
    static String[] join(String[] base, String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(base));
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static Object get(Object node, String[] path) {
        for (String part : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    /** A copy of node with value at path[i..]; nodes left empty vanish. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) {
            map.remove(path[i]);
        } else {
            map.put(path[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A deep copy of a written or stored value: maps become fresh HashMaps without null or empty entries. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                map.put(String.valueOf(entry.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static class Registration {
        final String[] path;
        final ValueEventListener listener;

        Registration(String[] path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
