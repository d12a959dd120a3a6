// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of one node of the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** Map, List, String, Long (whole numbers), Double or Boolean; null when the node is absent. */
    public Object getValue() {
        return FirebaseDatabase.toValue(node);
    }

    /**
     * Beans are built by Jackson here, so Jackson's rules for property names and annotations apply
     * rather than those of Firebase's own class mapper.
     */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        ParameterizedType type = (ParameterizedType) t.getClass().getGenericSuperclass();
        return node == null ? null : FirebaseDatabase.MAPPER.<T>convertValue(getValue(),
                FirebaseDatabase.MAPPER.constructType(type.getActualTypeArguments()[0]));
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.lastSegment(path), FirebaseDatabase.nodeAt(node, path));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.nodeAt(node, path) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.childrenOf(node).entrySet()) {
            children.add(new DataSnapshot(child.getKey(), child.getValue()));
        }
        return children;
    }
}
