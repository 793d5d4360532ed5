package com.zenlanix.talibi.helpers.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Class Model
 */
public abstract class Model {

  /**
   * Find.
   *
   * @param <E>   the type parameter
   * @param value the value
   * @return the model
   */
  @SuppressWarnings("unchecked")
  public abstract <E extends Model> E find(Object value);

  /**
   * Delete asynchronously.
   */
  public void deleteAsync() {
    // Delete asynchronously
    new AsyncTask<Void, Void, Void>() {

      // delete() runs on a background thread. The caller is not told when it finishes, and a new
      // task is built per call since a task runs only once.
      @Override
      protected Void doInBackground(Void... params) {
        delete();
        return null;
      }
    }.execute();
  }

  /**
   * Delete.
   *
   */
  public abstract void delete();

  /**
   * Save asynchronously
   */
  public void saveAsync() {
    // Save asynchronously
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // save() runs off the main thread in the same way, so subclass implementations must
        // tolerate that.
        save();
        return null;
      }
    }.execute();
  }

  /**
   * Save.
   */
  public abstract void save();

  /**
   * Hydrate a list of objects from a cursor.
   *
   * @param <E> the type parameter
   * @param cursor the cursor
   * @return the array list
   */
  public abstract <E extends Model> ArrayList<E> fromCursor (Cursor cursor);

  /**
   * Gets content values.
   *
   * @return the content values
   */
  public abstract ContentValues toContentValues();

  /**
   * Table from which objects that inherit from this model
   * would be stored.
   *
   * @return the table name
   */
  public abstract String table();

}
