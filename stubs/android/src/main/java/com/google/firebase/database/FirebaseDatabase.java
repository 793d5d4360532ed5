// Stand-in for the Firebase Realtime Database (a server that can't be had here): one tree in
// this process. A write replaces the maps along its path (the tree is never changed in place, so
// a snapshot keeps what it saw), then every listener whose value changed is called on the main
// thread: value listeners with the new value, child listeners with the children added, changed
// and removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** The tree lives in memory only, so there is nothing to persist. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** One listener on one path: what it was last told, and whether it listens once. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Writes each (path, value) in order, then tells the listeners once. */
    synchronized void write(List<List<String>> paths, List<Object> values) {
        for (int i = 0; i < paths.size(); i++)
            root = replace(root, paths.get(i), 0, Values.toTree(values.get(i)));
        for (Registration registration : new ArrayList<>(registrations)) dispatch(registration);
    }

    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>(Values.<Map<String, Object>>cast(node)) : new TreeMap<String, Object>();
        Object child = replace(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    synchronized void add(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener, once);
        registrations.add(registration);
        if (valueListener != null) registration.last = new Object();
        dispatch(registration);
    }

    synchronized void remove(Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.valueListener == listener || registration.childListener == listener) registrations.remove(i);
        }
    }

    private void dispatch(final Registration registration) {
        final Object now = read(registration.query.path);
        final Object before = registration.last;
        if (Objects.equals(now, before)) return;
        registration.last = now;
        if (registration.once) registrations.remove(registration);
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registration.once && !registrations.contains(registration)) return;
                }
                if (registration.valueListener != null)
                    registration.valueListener.onDataChange(registration.query.snapshot(now));
                else
                    dispatchChildren(registration, before, now);
            }
        });
    }

    private static void dispatchChildren(Registration registration, Object before, Object now) {
        ChildEventListener listener = registration.childListener;
        DataSnapshot old = registration.query.snapshot(before);
        DataSnapshot current = registration.query.snapshot(now);
        for (DataSnapshot child : old.getChildren())
            if (!current.hasChild(child.getKey())) listener.onChildRemoved(child);
        String previous = null;
        for (DataSnapshot child : current.getChildren()) {
            if (!old.hasChild(child.getKey())) listener.onChildAdded(child, previous);
            else if (!Objects.equals(old.child(child.getKey()).getValue(), child.getValue()))
                listener.onChildChanged(child, previous);
            previous = child.getKey();
        }
    }
}
