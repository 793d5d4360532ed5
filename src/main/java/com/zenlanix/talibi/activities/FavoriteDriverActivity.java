/*
 * Shows the favorite drivers stored in the local database as a scrolling list. onCreate sets up
 * the toolbar and a RecyclerView backed by a DriverAdapter, then starts loader 1 with this
 * activity as its callbacks. onCreateLoader builds a DataBaseLoader for the FavoriteDriver model,
 * and onLoadFinished turns each loaded record into a DriverItem and passes the batch to the
 * adapter. The adapter has to exist before the loader starts, because the load result goes
 * straight to it.
 */
package com.zenlanix.talibi.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.DriverAdapter;
import com.zenlanix.talibi.helpers.database.DataBaseLoader;
import com.zenlanix.talibi.models.DriverItem;
import com.zenlanix.talibi.models.FavoriteDriver;

import java.util.ArrayList;

/**
 * Screen for favorite drivers: loads them from the local database and lists them.
 */
public class FavoriteDriverActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<FavoriteDriver>> {
    private static final String LOG_TAG = "FavoriteDriverActivity";
    /**
     * Created in onCreate and filled in onLoadFinished; it is the only link between the loaded
     * records and the list on screen.
     */
    private DriverAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_driver);

        // UI
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.favorite_drivers);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DriverAdapter(this);
        // The adapter is attached before the loader starts, so a result delivered at any point
        // after this has a target.
        recyclerView.setAdapter(mAdapter);

        // Loader
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<ArrayList<FavoriteDriver>> onCreateLoader(int id, Bundle args) {
        // Every query argument after the model is null, so no selection, selection arguments or
        // ordering are passed to the loader.
        return new DataBaseLoader<>(this, new FavoriteDriver(), null, null, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FavoriteDriver>> loader, ArrayList<FavoriteDriver> data) {
        // Relies on the loader delivering a non-null list, since both size() and the loop below
        // dereference it.
        App.debug(LOG_TAG, " Count of favorite drivers >> " + (data.size()));
        ArrayList<DriverItem> items = new ArrayList<>();
        // Each FavoriteDriver becomes one DriverItem that carries both the driver and the favorite
        // record, so three stored favorites give three list items.
        for (FavoriteDriver favoriteDriver : data) {
            DriverItem item = new DriverItem();
            item.setDriver(favoriteDriver.getDriver());
            item.setFavoriteDriver(favoriteDriver);
            items.add(item);
        }
        mAdapter.addItems(items);
    }

    /**
     * Nothing to release here, because the activity keeps only the DriverItems it built and no
     * reference to the loaded list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<FavoriteDriver>> loader) {

    }
}
