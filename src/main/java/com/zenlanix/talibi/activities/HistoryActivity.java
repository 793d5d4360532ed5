/*
 * Lists the stored user's past routes, opens one on a map when it is tapped, and deletes one after
 * confirmation when it is long-pressed. onCreate builds the toolbar and a RecyclerView with a
 * RouteHistoryAdapter and an item touch listener. It then calls RouteHistory.load with this
 * activity, which implements the route history data callback. Results from that callback or from
 * the database loader callbacks both replace the contents of mRouteHistories, hand it to the
 * adapter and hide the progress view. Click positions index into mRouteHistories, so that list
 * must stay in the same order as the adapter's items.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.RouteHistoryAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.database.DataBaseLoader;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.RouteHistory;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity implements RecyclerItemClickListener.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<RouteHistory>>, RouteHistory.OnFireBaseRouteHistoryDataEvent {
    private static final String LOG_TAG = "HistoryActivity";

    private RouteHistoryAdapter mAdapter;
    /**
     * Entry chosen by the last long press, kept in a field so the dialog's positive callback,
     * which runs later, can remove and delete it.
     */
    private RouteHistory mRouteHistory;

    /**
     * Created at declaration and refilled in place by both data paths, so the same instance is
     * always what gets handed to the adapter.
     */
    private ArrayList<RouteHistory> mRouteHistories = new ArrayList<>();

    /**
     * Progress view, which both data paths set to GONE once results arrive.
     */
    private View mLoader;
    // Override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // UI
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.history));

        mLoader = findViewById(R.id.loader);

        // UI
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed as the listener, so taps and long presses on rows reach
        // onItemClick and onItemLongClick along with the position.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, this));

        mAdapter = new RouteHistoryAdapter(this);
        recyclerView.setAdapter(mAdapter);

        // Passes this activity, which implements RouteHistory.OnFireBaseRouteHistoryDataEvent, so
        // results can come back through onRouteHistoryDataLoaded.
        RouteHistory.load(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is used directly as an index into mRouteHistories, which works only while
        // that list mirrors the adapter's order.
        RouteHistory routeHistory = mRouteHistories.get(position);

        Place startP = routeHistory.getStartPlace();
        Place endP = routeHistory.getEndPlace();

        // MapActivity receives both endpoints and the whole history entry as extras.
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.putExtra(MapActivity.EXTRA_START_PLACE, startP);
        mapIntent.putExtra(MapActivity.EXTRA_END_PLACE, endP);
        mapIntent.putExtra(MapActivity.EXTRA_ROUTE_HISTORY, routeHistory);
        startActivity(mapIntent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        mRouteHistory = mRouteHistories.get(position);
        // With autoDismiss(false) the dialog stays open after a button press, so each callback
        // dismisses it itself; setting cancelable and canceledOnTouchOutside to false leaves the
        // two buttons as the only way out.
        new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(getString(R.string.delete))
                .content(getString(R.string.history_delete_confirm))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Lowers the stored history count without going below zero: 5 becomes 4, 1
                        // becomes 0, and 0 would give -1, which the check clamps to 0.
                        SettingsHelper.setCurrentHistoryCount(SettingsHelper.getCurrentHistoryCount() - 1 <= 0 ? 0 : SettingsHelper.getCurrentHistoryCount() - 1);
                        // Removes by object equality rather than by index, using the entry saved
                        // at long-press time.
                        mRouteHistories.remove(mRouteHistory);
                        mRouteHistory.delete();
                    }
                }).show();
    }

    // Loader
    @Override
    public Loader<ArrayList<RouteHistory>> onCreateLoader(int id, Bundle args) {
        // Rows are filtered with user_id=? bound to the stored user's id, so only that user's
        // history is requested; getStoredUser() must return a user at this point.
        return new DataBaseLoader<>(this, new RouteHistory(), "user_id=?", new String[]{String.valueOf(App.instance().getStoredUser().getId())}, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<RouteHistory>> loader, ArrayList<RouteHistory> data) {
        // Clearing before addAll replaces the contents instead of appending, so repeated
        // deliveries do not duplicate entries.
        mRouteHistories.clear();
        mRouteHistories.addAll(data);
        mAdapter.addItems(mRouteHistories);

        mLoader.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RouteHistory>> loader) {

    }

    // Firebase data load
    @Override
    public void onRouteHistoryDataLoaded(ArrayList<RouteHistory> data) {
        // Same replace-then-publish steps as onLoadFinished, so whichever source delivers last
        // decides what the list shows.
        mRouteHistories.clear();
        mRouteHistories.addAll(data);
        mAdapter.addItems(mRouteHistories);

        mLoader.setVisibility(View.GONE);
    }
}
