// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree per FirebaseApp, with its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class FirebaseDatabase {
    /** Beans go to and from tree nodes through their public getters and setters, unknown keys ignored. */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .build();
    /** Children sort as the database sorts keys: integer keys first by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        public int compare(String a, String b) {
            Integer x = index(a), y = index(b);
            if (x != null && y != null) return x.compareTo(y);
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };
    private static final Object UNSEEN = new Object();
    private static final Map<FirebaseApp, FirebaseDatabase> INSTANCES = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listen> listens = new ArrayList<>();
    /** The tree: maps of String key to node, leaves String, Long, Double or Boolean; null when empty. */
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = INSTANCES.get(app);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(app, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // The tree lives in memory for as long as its app: there is no disk cache to switch.
    }

    /** Writes each value (null removes) at its path under basePath, then tells the listeners what changed. */
    synchronized void write(String basePath, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = put(root, segments(join(basePath, entry.getKey())), 0, toNode(entry.getValue()));
        }
        for (Listen listen : new ArrayList<>(listens)) {
            deliver(listen);
        }
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Listen listen = new Listen(query, listener, once);
        if (!once) {
            listens.add(listen);
        }
        deliver(listen);
    }

    synchronized void unlisten(Query query, Object listener) {
        for (int i = listens.size() - 1; i >= 0; i--) {
            Listen listen = listens.get(i);
            if (listen.listener.equals(listener) && listen.query.sameSpec(query)) {
                listens.remove(i);
            }
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    private synchronized boolean isListening(Listen listen) {
        return listen.once || listens.contains(listen);
    }

    /** Compares what the listener's query sees now with what it saw, and posts the events for the difference. */
    private void deliver(final Listen listen) {
        final Object before = listen.seen;
        final Object now = listen.query.select(root);
        listen.seen = now;
        if (listen.listener instanceof ValueEventListener) {
            if (!Objects.equals(before, now)) {
                final String key = lastSegment(listen.query.path);
                post(listen, () -> ((ValueEventListener) listen.listener).onDataChange(new DataSnapshot(key, now)));
            }
            return;
        }
        // This stub never posts onChildMoved or onCancelled, unlike Firebase, which reports a
        // child whose place in the query's order changes and cancels a listener whose read fails,
        // for example when it is denied.
        final ChildEventListener children = (ChildEventListener) listen.listener;
        final Map<String, Object> old = childrenOf(before);
        Map<String, Object> current = childrenOf(now);
        for (final Map.Entry<String, Object> entry : old.entrySet()) {
            if (!current.containsKey(entry.getKey())) {
                post(listen, () -> children.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue())));
            }
        }
        String previous = null;
        // Children are walked in key order even under orderByChild, so previousChildName is the
        // preceding key, whereas Firebase orders such a query by the child's value and names the
        // sibling before it in that order.
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            final String key = entry.getKey();
            final String previousKey = previous;
            final Object value = entry.getValue();
            if (!old.containsKey(key)) {
                post(listen, () -> children.onChildAdded(new DataSnapshot(key, value), previousKey));
            } else if (!value.equals(old.get(key))) {
                post(listen, () -> children.onChildChanged(new DataSnapshot(key, value), previousKey));
            }
            previous = key;
        }
    }

    private void post(final Listen listen, final Runnable event) {
        handler.post(() -> {
            if (isListening(listen)) {
                event.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> childrenOf(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    static Object nodeAt(Object node, String path) {
        for (String segment : segments(path)) {
            node = childrenOf(node).get(segment);
        }
        return node;
    }

    /** Returns a copy of node with value put at segments[i..]; the old maps stay unchanged for the snapshots that hold them. */
    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        map.putAll(childrenOf(node));
        Object child = put(map.get(segments[i]), segments, i + 1, value);
        if (child == null) {
            map.remove(segments[i]);
        } else {
            map.put(segments[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Turns a written value (map, list, array, bean, String, Boolean, Number) into a tree node. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                    || (d == Math.rint(d) && Math.abs(d) <= Long.MAX_VALUE)) {
                return ((Number) value).longValue();
            }
            return d;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            value = list;
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(i++), item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Beans are turned into maps by Jackson, so Jackson's naming and annotation rules
            // decide the stored keys, not those of Firebase's own class mapper.
            return toNode(MAPPER.convertValue(value, Object.class));
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    /** Turns a tree node into the value getValue() gives: Map, List (for array-like keys), String, Long, Double, Boolean. */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = childrenOf(node);
        int max = -1;
        for (String key : children.keySet()) {
            Integer i = index(key);
            max = (i == null || i < 0 || max == -2) ? -2 : Math.max(max, i);
        }
        if (max >= 0 && max < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                list.set(index(entry.getKey()), toValue(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    static Integer index(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Paths are only split on '/' with empty segments dropped, and keys holding '.', '#', '$', '['
     * or ']' pass through unchecked, whereas Firebase rejects them with an exception.
     */
    static String[] segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    static String join(String path, String child) {
        String[] a = segments(path), b = segments(child);
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return String.join("/", all);
    }

    static String lastSegment(String path) {
        String[] segments = segments(path);
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    private static final class Listen {
        final Query query;
        final Object listener;
        final boolean once;
        Object seen = UNSEEN;

        Listen(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
