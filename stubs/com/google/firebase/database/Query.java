// Stand-in for Firebase Realtime Database's Query: a path, optionally ordered by a child and limited to a string range.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final String start;
    private final String end;

    Query(FirebaseDatabase database, String path, String orderBy, String start, String end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, start, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, listener);
    }

    public void keepSynced(boolean keepSynced) {
        // The tree is local, so every path is always in sync.
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    /** The node this query sees in the tree: the node at its path, or those of its children whose orderBy child is in range. */
    Object select(Object root) {
        Object node = FirebaseDatabase.nodeAt(root, path);
        if (orderBy == null) {
            return node;
        }
        Map<String, Object> kept = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> child : FirebaseDatabase.childrenOf(node).entrySet()) {
            Object value = FirebaseDatabase.nodeAt(child.getValue(), orderBy);
            // Once a bound is set, non-string values are dropped; Firebase sorts nulls, booleans
            // and numbers before strings, so endAt alone keeps them.
            if ((start == null && end == null) || (value instanceof String
                    && (start == null || ((String) value).compareTo(start) >= 0)
                    && (end == null || ((String) value).compareTo(end) <= 0))) {
                kept.put(child.getKey(), child.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }
}
