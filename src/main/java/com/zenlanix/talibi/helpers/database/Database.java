package com.zenlanix.talibi.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.FavoriteDriver;
import com.zenlanix.talibi.models.History;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.PlaceHistory;
import com.zenlanix.talibi.models.RouteHistory;

/**
 * Class Database sqlite database manager
 * Implement singleton pattern
 */
public class Database extends SQLiteOpenHelper implements SQLiteTransactionListener {

    private static final String LOG_TAG = "DataBase";

    /**
     * There is one helper for the process. It is created on the first instance() call from
     * App.instance(), and later calls return the same object.
     */
    private static Database sInstance;

    /**
     * Instantiates a new Database.
     * @param context the context
     */
    private Database(Context context) {
        // The schema version is its own number, not the app's version, so a new app version keeps
        // the stored rows. onUpgrade, which drops and recreates every table, runs only when this
        // number grows.
        super(context, "talibi.db", null, 1);
    }

    /**
     * Instance or instantiate database.
     * Implement singleton pattern
     * @return the database
     */
    public static Database instance() {
        if (sInstance == null) {
            sInstance = new Database(App.instance());
        }
        return sInstance;
    }

    /**
     * Debug.
     *
     * @param message the message
     */
    private static void debug(String message) {
        Log.d(Database.LOG_TAG, message);
    }

    /**
     * Error.
     *
     * @param message the message
     */
    private static void error(String message) {
        Log.e(Database.LOG_TAG, message);
    }

    /**
     * @param sqLiteDatabase the sql lite database observe
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        /**
         * Create statement for different tables.
         */
        sqLiteDatabase.execSQL(FavoriteDriver.createStatement());
        // SQLiteOpenHelper calls this only when the database has no schema yet. onUpgrade also
        // calls it after dropping the tables.
        sqLiteDatabase.execSQL(History.createStatement());
        sqLiteDatabase.execSQL(RouteHistory.createStatement());
        sqLiteDatabase.execSQL(PlaceHistory.createStatement());
        sqLiteDatabase.execSQL(Address.createStatement());
        sqLiteDatabase.execSQL(Place.createStatement());
    }

    /**
     * @param sqLiteDatabase the sql lite database observe
     * @param oldVersion the old version observe
     * @param newVersion the new version observe
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        /**
         * Drop statement for the old tables and prepare update.
         */
        sqLiteDatabase.execSQL(FavoriteDriver.dropStatement());
        // Every table is dropped whatever oldVersion and newVersion are, so all stored rows are
        // lost on an upgrade.
        sqLiteDatabase.execSQL(History.dropStatement());
        sqLiteDatabase.execSQL(RouteHistory.dropStatement());
        sqLiteDatabase.execSQL(PlaceHistory.dropStatement());
        sqLiteDatabase.execSQL(Address.dropStatement());
        sqLiteDatabase.execSQL(Place.dropStatement());
        // recreate all tables
        onCreate(sqLiteDatabase);
    }

    /**
     * Log when a transaction has started
     * Interface definition for callbacks to be invoked when
     * there is an important event during transaction processing.
     */

    @Override
    public void onBegin() {
        // These callbacks fire only for transactions where this object is registered as the
        // transaction listener.
        debug("onBegin : A transaction has started");
    }

    /**
     * Log when a transaction has been committed
     * Interface definition for callbacks to be invoked when
     * there is an important event during transaction processing.
     */
    @Override
    public void onCommit()
    {
        debug("onCommit : A transaction has been committed");
    }

    /**
     * Log when a transaction has been rolled back
     * Interface definition for callbacks to be invoked when
     * there is an important event during transaction processing.
     */
    @Override
    public void onRollback()
    {
        debug("onRollback : A transaction has been rolledBack");
    }

    /**
     * Fetch data cursor.
     *
     * @param from the from
     * @param columns the columns
     * @param where the where
     * @param bindings the bindings
     * @param groupBy the group by
     * @param having the having
     * @param orderBy the order by
     * @param limit the limit
     * @return the cursor
     */
    public Cursor fetch (
            String from,
            String[] columns,
            String where,
            String[] bindings,
            String groupBy,
            String having,
            String orderBy,
            String limit
    ) {
        // Clauses left null are omitted from the query, so a null limit returns all matching rows.
        // The caller must close the returned cursor.
        SQLiteDatabase connection = getReadableDatabase();

        return connection.query(
                from,
                columns,
                where,
                bindings,
                groupBy,
                having,
                orderBy,
                limit
        );
    }

    /**
     * Delete void.
     *
     * @param table the table
     * @param where the where
     * @param bindings the bindings
     */
    public void delete (String table, String where, String[] bindings) {
        // Gets the data repository in write mode
        final SQLiteDatabase connection = getWritableDatabase();
        // Without setTransactionSuccessful before endTransaction the change rolls back, so an
        // exception from delete discards it.
        connection.beginTransaction();
        try {
            connection.delete(table, where, bindings);
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }
    }

    /**
     * Insert values long.
     *
     * @param table the table
     * @param values the values
     * @return the long
     */
    public long insert(String table, ContentValues values) {
        // Gets the data repository in write mode
        final SQLiteDatabase connection = getWritableDatabase();
        connection.beginTransaction();
        // SQLiteDatabase.insert returns -1 when the row is not inserted. An exception instead
        // propagates after endTransaction rolls back.
        long result = -1;
        try {
            // Insert the new row, returning the primary key value of the new row
            result = connection.insert(table, null, values);
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }

        return result;
    }

    /**
     * Update.
     * @param table the table
     * @param values the values
     * @param selection the selection
     * @param value the value
     */
    public void update(String table, ContentValues values, String selection, String[] value) {   // Gets the data repository in write mode
        final SQLiteDatabase connection = getWritableDatabase();
        connection.beginTransaction();
        try {
            // The affected-row count from update is discarded, so a selection matching nothing
            // passes silently.
            connection.update(table, values, selection, value);
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }
    }

    /**
     * Count int.
     *
     * @param from the from
     * @param where the where
     * @param bindings the bindings
     * @return the int
     */
    public int count (String from, String where, String[] bindings) {
        int total = 0;

        final SQLiteDatabase connection = getReadableDatabase();

        // The from value is pasted into the SQL text unquoted, so it must be a plain table name.
        String SQL = "SELECT COUNT(*) FROM " + from;

        Cursor cursor;

        // The WHERE clause is applied whenever it is given, with or without bindings. For example,
        // count("history", "id > 3", null) counts the rows of history whose id is over 3.
        if (where == null) {
            cursor = connection.rawQuery(SQL, null);
        } else {
            cursor = connection.rawQuery(SQL + " WHERE " + where, bindings);
        }

        // COUNT(*) always yields one row, so total becomes that count, which is 0 for an empty
        // table or no matches.
        cursor.moveToFirst();

        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            total = cursor.getInt(0);

            cursor.close();
        }

        return total;
    }

    /**
     * Gets drop statement.
     *
     * @param table the table
     * @return the drop statement
     */
    public String getDropStatement(String table) {
        // For example, "history" gives "DROP TABLE IF EXISTS history".
        return "DROP TABLE IF EXISTS " + table;
    }

    /**
     * @param SQL the sql observe
     * @return the cursor
     */
    public Cursor exec(String SQL) {
        // The SQL runs with no bindings, and the caller must close the returned cursor.
        return getReadableDatabase().rawQuery(SQL, null);
    }

    /**
     * @param SQL the sql observe
     * @param argv the argv observe
     */
    public void execUpdate (final String SQL, String[] argv) {
        SQLiteDatabase connection = getReadableDatabase();
        // The argv values bind the '?' placeholders in order. execSQL returns no rows.
        connection.execSQL(SQL, argv);
    }

}
