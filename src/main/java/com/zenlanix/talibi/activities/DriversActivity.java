/*
 * Lists drivers fetched page by page from the server in a swipe-refresh list: a top pull reloads
 * page 1 and a bottom pull asks for the next page. Each response with status ok is parsed on a
 * background AsyncTask into DriverItems, each paired with the driver's local FavoriteDriver
 * record, and the result is merged into mDrivers on the UI thread and handed to the adapter.
 * Tapping a row opens DriverProfileActivity with that row's Driver. mCurrentPage is shared by the
 * request builder, the failure handler and the parse task, which uses it to decide between
 * replacing and appending.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.DriverAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.DriverItem;
import com.zenlanix.talibi.models.FavoriteDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

public class DriversActivity extends AppCompatActivity implements OnNetResponse, SwipyRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = "DriverActivity";

    private SwipyRefreshLayout mSwipeRefreshLayout;
    private DriverAdapter mAdapter;
    /**
     * Page number starting at 1; it sets the page in the request URL and, when equal to 1, makes
     * the next parsed result replace the list instead of extending it.
     */
    private int mCurrentPage = 1;
    /**
     * Cumulative list across loaded pages; the click handler indexes it by the tapped position.
     */
    private ArrayList<DriverItem> mDrivers = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers);

        // Setup Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.drivers));
        }

        mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // set up the RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        Intent i = new Intent(DriversActivity.this, DriverProfileActivity.class);
                        // Passes the Driver under the key DriverProfileActivity requires.
                        i.putExtra(DriverProfileActivity.EXTRA_DRIVER, mDrivers.get(position).getDriver());
                        startActivity(i);
                    }

                    @Override public void onItemLongClick(View view, int position) {}
                })
        );

        // specify an adapter
        mAdapter = new DriverAdapter(this);
        recyclerView.setAdapter(mAdapter);

        // The first load shows the refresh indicator until a response arrives.
        setRefreshing(true);
        loadDrivers();
    }

    private void loadDrivers() {
        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        netRequest.load(App.getUrl("http://service.example/api/android/v2/driver/get_all?page=" + mCurrentPage));
    }

    private void setRefreshing(final boolean state) {
        // Both showing and hiding are posted 100 ms later through the layout, so they take effect
        // in the order they were requested.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(state);
            }
        }, 100);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top pull resets to page 1; a bottom pull advances, for example from page 2 to page 3.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            mCurrentPage = 1;
        } else {
            mCurrentPage++;
        }

        loadDrivers();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server response >> " + response.toString());

        // A non-ok status is only logged and the list stays as it was; the indicator is hidden
        // either way.
        if (response.get("status").getAsString().equals("ok")) {
            new ParseDriverTask().execute(response);
        } else {
            App.error(LOG_TAG, "No data or error ocurs on server side");
        }

        // The indicator is hidden as soon as parsing starts, before the new items reach the
        // adapter.
        setRefreshing(false);
    }

    @Override
    public void onResponseFailed(NetError error, String response, Object tag) {
        // A failed bottom pull asks for the same page again next time.
        if (mCurrentPage > 1)
            mCurrentPage--;
        setRefreshing(false);
    }

    private class ParseDriverTask extends AsyncTask<JsonObject, Void, ArrayList<DriverItem>> {

        @Override
        protected ArrayList<DriverItem> doInBackground(JsonObject... jsonObjects) {
            JsonObject jsonObject = jsonObjects[0];
            JsonArray entries = jsonObject.get("entries").getAsJsonArray();
            ArrayList<DriverItem> drivers = new ArrayList<>();

            // Each entry gets the running value after a 1.5 step, so entries receive 3.0, 4.5, 6.0
            // and so on in page order, used for both star count and note.
            float rating = 1.5f;

            for (int i = 0; i < entries.size(); i++) {
                // Parse to a Driver object
                Driver driver = Driver.fromJson(entries.get(i).getAsJsonObject());
                // One local database lookup per entry, done on the background thread.
                FavoriteDriver favoriteDriver = FavoriteDriver.findByClause("driver_id=?", new String[]{String.valueOf(driver.getId())});

                DriverItem item = new DriverItem();
                item.setDriver(driver);

                rating += 1.5;
                driver.setNumStars(rating);
                driver.setNote(rating);

                item.setFavoriteDriver(favoriteDriver);
                drivers.add(item);
            }

            return drivers;
        }

        @Override
        protected void onPostExecute(ArrayList<DriverItem> result) {
            super.onPostExecute(result);

            // The accumulated items are what the list shows and what a tap opens, kept on the UI
            // thread that reads them.
            if (mCurrentPage == 1)
                mDrivers.clear();

            // The adapter receives the whole cumulative list, not just the new page.
            mDrivers.addAll(result);
            mAdapter.addItems(mDrivers);
        }
    }
}
