package com.zenlanix.talibi.helpers.database;

import android.content.Context;
import android.database.Cursor;

import com.zenlanix.talibi.helpers.database.tasks.AbstractDataLoaderTask;
import com.zenlanix.talibi.helpers.database.tasks.DataContentChangingTask;

import java.util.ArrayList;

/**
 * Class DataBaseLoader data loader from the database
 *
 * @param <E> the model
 */
public class DataBaseLoader<E extends Model> extends AbstractDataLoaderTask<ArrayList<E>> {

  /**
   * Only this model's table() and fromCursor() are used; the query clauses below are fixed at
   * construction and reused on every load.
   */
  private final E mModel;

  private String mSelection;

  private  String[] mSelectionArgs;

  private String mGroupBy;

  private String mHaving;

  private String mOrderBy;

  private String mLimit;


  /**
   * Instantiates a new DataBaseLoader.
   *
   * @param context the context
   * @param model the model
   * @param selection the selection
   * @param selectionArgs the selection args
   * @param groupBy the group by
   * @param having the having
   * @param orderBy the order by
   * @param limit the limit
   */
  public DataBaseLoader (
    Context context,
    E model,
    String selection,
    String[] selectionArgs,
    String groupBy,
    String having,
    String orderBy,
    String limit
  ) {
    super(context);

    mSelection = selection;
    mSelectionArgs = selectionArgs;
    mGroupBy = groupBy;
    mHaving = having;
    mOrderBy = orderBy;
    mLimit = limit;
    mModel = model;
  }

  @Override
  protected ArrayList<E> buildList () {

    System.out.println("user " + mModel.table());
    // Columns are passed as null, so every column of the model's table is fetched.
    Cursor cursor = Database.instance().fetch(
      mModel.table(),
      null,
      mSelection,
      mSelectionArgs,
      mGroupBy,
      mHaving,
      mOrderBy,
      mLimit
    );

    // The cursor is handed to fromCursor and is not closed in this method.
    return mModel.fromCursor(cursor);
  }

  /**
   * Save.
   *
   * @param entity the entity
   */
  public void save (E entity) {
    // Each call builds a new task because an AsyncTask instance can be executed only once.
    new SaveTask(this).execute(entity);
  }

  /**
   * Delete.
   *
   * @param entity the entity
   */
  public void delete (E entity) {
    new DeleteTask(this).execute(entity);
  }

  /**
   * This is an inner class, so it holds the enclosing loader as well as the loader passed to its
   * constructor.
   */
  private class SaveTask extends DataContentChangingTask<E, Void, Void> {

    public SaveTask (DataBaseLoader loader) {
      super(loader);
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground (E... params) {
      return null;
    }
  }


  private class DeleteTask extends DataContentChangingTask<E, Void, Void> {

    public DeleteTask (DataBaseLoader loader) {
      super(loader);
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground (E... params) {
      return null;
    }
  }
}
