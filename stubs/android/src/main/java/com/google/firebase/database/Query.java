// Stand-in for the Firebase Realtime Database (a server that can't be had here): a path, and the
// child whose value orders the children of its snapshots.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;

    Query(FirebaseDatabase database, List<String> path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value, orderBy);
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child);
    }

    /** Called now with the current value, then on every change below the path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.add(this, listener, null, true);
    }

    /** Called now with each existing child as added, then for each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.add(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(listener);
    }
}
