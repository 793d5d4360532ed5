// Stand-in for the Firebase Realtime Database (a server that can't be had here). The in-process
// tree refuses nothing, so no error is ever handed out.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
