package com.zenlanix.talibi.helpers.database.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader whose background work is buildList(). It keeps its last result, delivers it again
 * when started, and loads anew when its content changes.
 *
 * @param <D> the loaded data
 */
public abstract class AbstractDataLoaderTask<D> extends AsyncTaskLoader<D> {

    private D mData;

    public AbstractDataLoaderTask(Context context) {
        super(context);
    }

    protected abstract D buildList();

    @Override
    public D loadInBackground() {
        return buildList();
    }

    @Override
    public void deliverResult(D data) {
        mData = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) deliverResult(mData);
        if (takeContentChanged() || mData == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}
