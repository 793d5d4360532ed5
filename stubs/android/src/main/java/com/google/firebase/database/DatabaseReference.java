// Stand-in for the Firebase Realtime Database (a server that can't be had here): a place in the
// tree, to read, listen to and write.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushSequence;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    private List<String> resolve(String relative) {
        List<String> full = new ArrayList<>(path);
        for (String key : relative.split("/"))
            if (!key.isEmpty()) full.add(key);
        return full;
    }

    public DatabaseReference child(String relative) {
        return new DatabaseReference(database, resolve(relative));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child whose key sorts after every key pushed before it (time, then sequence). */
    public DatabaseReference push() {
        long time;
        long sequence;
        synchronized (DatabaseReference.class) {
            time = Math.max(System.currentTimeMillis(), lastPushTime);
            pushSequence = time == lastPushTime ? pushSequence + 1 : 0;
            lastPushTime = time;
            sequence = pushSequence;
        }
        return child(encode(time, 8) + encode(sequence, 12));
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        return new String(chars);
    }

    public void setValue(Object value) {
        database.write(Collections.singletonList(path), Collections.singletonList(value));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Each key is a path below this place, written as one change. */
    public void updateChildren(Map<String, Object> children) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            paths.add(resolve(entry.getKey()));
            values.add(entry.getValue());
        }
        database.write(paths, values);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
