package com.zenlanix.talibi.helpers.database.tasks;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

/**
 * A task that changes a loader's data; when it is done it tells the loader that its content
 * changed, so that the loader loads again.
 */
public abstract class DataContentChangingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Loader<?> mLoader;

    public DataContentChangingTask(Loader<?> loader) {
        mLoader = loader;
    }

    @Override
    protected void onPostExecute(Result result) {
        mLoader.onContentChanged();
    }
}
