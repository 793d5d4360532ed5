// Stand-in for the Firebase Realtime Database (a server that can't be had here): a value of the
// tree as it was when read, with its key.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class DataSnapshot {
    private final String key;
    private final Object value;
    private final String orderBy;

    DataSnapshot(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return Values.toPlain(value);
    }

    /** The value mapped onto the class: setters or fields named after the keys. */
    public <T> T getValue(Class<T> type) {
        return Values.toObject(value, type);
    }

    boolean hasChild(String child) {
        return value instanceof Map && ((Map<?, ?>) value).containsKey(child);
    }

    DataSnapshot child(String child) {
        return new DataSnapshot(child, value instanceof Map ? ((Map<?, ?>) value).get(child) : null, null);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** By key, or by the value of the ordering child (missing values first), then by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(value instanceof Map)) return children;
        for (Map.Entry<String, Object> entry : Values.<Map<String, Object>>cast(value).entrySet())
            children.add(new DataSnapshot(entry.getKey(), entry.getValue(), null));
        if (orderBy != null) {
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    return Values.compare(a.child(orderBy).value, b.child(orderBy).value);
                }
            });
        }
        return children;
    }
}
