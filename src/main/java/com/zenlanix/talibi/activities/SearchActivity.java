/*
 * Lets the user pick a place for a form field and returns it to the caller as an activity result.
 * With no query, the list shows a default set: a header, a near-by row kept current by location
 * callbacks, and the saved addresses and history rows that AddressLoadTask loads. Each keystroke
 * restarts a 600 ms timer whose expiry runs doSearch; the server reply reaches
 * onResponseCompleted, and ResultTask turns it into rows that replace mSearchItems. Picking a row
 * ends the activity with EXTRA_FIELD and EXTRA_FIELD_CONTENT, except the default near-by row,
 * which first goes through ClosestStopActivity and returns through onActivityResult. mSearchItems,
 * isSearching and mQuery are shared by all these paths and are carried across recreation through
 * the saved state.
 */
package com.zenlanix.talibi.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.SearchPlaceAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.PlaceHistory;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.SearchItem;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class SearchActivity extends BaseActivity implements OnNetResponse, SearchView.OnQueryTextListener, RecyclerItemClickListener.OnItemClickListener {
    protected String LOG_TAG = "SearchActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the query, the rows and the search flag,
     * so that onCreate can restore them after recreation.
     */
    private static final String ARG_SEARCH_QUERY = "extra_search_query";
    private static final String ARG_SEARCH_ITEMS = "extra_search_items";
    private static final String ARG_IS_SEARCHING = "extra_is_searching";

    /**
     * Result extras: EXTRA_FIELD returns the field name the caller passed in, and
     * EXTRA_FIELD_CONTENT carries the chosen Place.
     */
    public static final String EXTRA_FIELD = "field_extra";
    public static final String EXTRA_FIELD_CONTENT = "field_content_extra";
    /**
     * Extra read from the result of ClosestStopActivity.
     */
    public static final String EXTRA_LOCATION = "extra_location_stop";

    /**
     * Request code for ClosestStopActivity; onActivityResult acts only on results that carry it.
     */
    private static final int LOCATION_STOP_REQUEST_ID = 10;

    private SearchPlaceAdapter mAdapter;
    /**
     * Rows behind the list. While isSearching is false, row 0 is a header and row 1 is the near-by
     * entry that the location callbacks overwrite.
     */
    private ArrayList<SearchItem> mSearchItems = new ArrayList<>();
    /**
     * History records filled by AddressLoadTask. PlaceHistorySaveTask uses its size to choose
     * between reusing the first record and creating a new one.
     */
    private ArrayList<PlaceHistory> mPlaceHistories = new ArrayList<>();

    /**
     * Field name from the starting intent, returned unchanged with whatever place is chosen.
     */
    private String mField;
    private SpinKitView mLoader;
    /**
     * Last text seen by onQueryTextChange. It is used to ignore repeated identical text, to give
     * the debounced search its query, and to refill the search view after recreation.
     */
    private String mQuery;

    private SearchView searchView;
    private RecyclerView recyclerView;

    /**
     * Pending debounce timer; every text change cancels it and schedules a new one.
     */
    private Timer timer;

    // State fields
    private boolean isSearching;
    /**
     * Counts how many times the tutorial prompt has been hidden; only the first hide stores the
     * shown flag.
     */
    private int showCaseIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mField = getIntent().getStringExtra(EXTRA_FIELD);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLoader = (SpinKitView) findViewById(R.id.loader);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, this));

        mAdapter = new SearchPlaceAdapter(this);
        recyclerView.setAdapter(mAdapter);

        // handleIntent runs before the saved state is read, so a search intent starts its request
        // even on recreation.
        handleIntent(getIntent());

        // On recreation the saved rows are shown again and setupDefault is skipped, so addresses
        // and history are not reloaded. A first start builds the default list instead.
        if (savedInstanceState != null) {
            // Restore values from saved state
            mQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
            isSearching = savedInstanceState.getBoolean(ARG_IS_SEARCHING);
            ArrayList<SearchItem> searchItems = savedInstanceState.getParcelableArrayList(ARG_SEARCH_ITEMS);
            if (searchItems != null) {
                // An empty saved list leaves both mSearchItems and the adapter untouched.
                if (searchItems.size() > 0) {
                    mSearchItems.clear();
                    mSearchItems.addAll(searchItems);
                    mAdapter.addItems(mSearchItems);
                }
            }
        } else {
            setupDefault();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_SEARCH_QUERY, mQuery);
        outState.putParcelableArrayList(ARG_SEARCH_ITEMS, mSearchItems);
        outState.putBoolean(ARG_IS_SEARCHING, isSearching);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the latest intent, so later reads see this search
        // rather than the intent that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        searchView = (SearchView) searchItem.getActionView();
        // With the searchable configuration of this activity, a submitted query comes back as an
        // ACTION_SEARCH intent through onNewIntent and handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        searchItem.expandActionView();
        // The restored query is put back without submitting. The listener is attached only on the
        // next line, so this call does not reach onQueryTextChange.
        searchView.setQuery(mQuery, false);
        searchView.setOnQueryTextListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with the matching request code is handled. The place from
        // ClosestStopActivity is passed straight through to the caller under the same field name,
        // and this activity closes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == LOCATION_STOP_REQUEST_ID) {
                if (data.hasExtra(EXTRA_LOCATION)) {
                    Place place = data.getParcelableExtra(EXTRA_LOCATION);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_FIELD, mField);
                    intent.putExtra(EXTRA_FIELD_CONTENT, place);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    App.error(LOG_TAG, "No place for m location");
                }
            }
        }
    }

    @Override
    protected void onPositionLocated(String address, Position position) {
        // When the position has been resolved to an address and the default list is shown, row 1
        // is replaced by a near-by row that now carries a Place built from that address and
        // position.
        super.onPositionLocated(address, position);
        if (!isSearching) {
            Place place = new Place();
            place.setName(address);
            place.setPosition(position);
            SearchItem nearBy = createSearchItem(getString(R.string.near_by), App.instance().getLastAddress(), R.drawable.ic_my_location, "address", false, place);
            // The size check relies on setupDefault always adding the header and the near-by row
            // together, so index 1 exists whenever the list is non-empty.
            if (mSearchItems.size() > 0) {
                mSearchItems.set(1, nearBy);
                mAdapter.updateItem(1, nearBy);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Refreshes row 1, the "near by" entry of the default list, until onPositionLocated gives
        // it the located place.
        if (!isSearching && mSearchItems.size() > 0) {
            mSearchItems.set(1, createSearchItem(getString(R.string.near_by), App.instance().getLastAddress(), R.drawable.ic_my_location, "address", false, null));
        }
    }

    @Override
    protected void onDestroy() {
        // A search still waiting for its typing pause is not run for a closed screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents start a search. Without network, the error dialog is shown
        // and the list stays as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (App.instance().isNetworkActive()) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                doSearch(query);
            } else {
                showNetworkErrorDialog();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView, which sends it back here as a
        // search intent.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Network is checked first. With no network, every keystroke shows the dialog, and mQuery
        // keeps its old value.
        if (!App.instance().isNetworkActive()) {
            showNetworkErrorDialog();
            return false;
        } else {
            // Text identical to the last value is ignored, so no second search is scheduled for
            // the same query.
            if (mQuery != null) {
                if (mQuery.equals(newText)) {
                    return false;
                }
            }

            mQuery = newText;

            // Cancelling the pending timer drops the search for the earlier text, and the loader
            // is hidden because that search will not run.
            if (timer != null) {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoader.setVisibility(View.GONE);
                    }
                });
            }

            // Clearing the text returns to the default list. isSearching becomes false, so the
            // location callbacks may update row 1 again.
            if (mQuery.isEmpty()) {
                isSearching = false;
                setupDefault();
            } else {
                // When the Wi-Fi-only setting is on and the connection is mobile data, no search
                // is scheduled, and typing leaves the list unchanged.
                if (SettingsHelper.isUseOnlyWifiEnabled() && App.instance().isNetworkActive() && App.instance().isMobileData()) {
                    // Do nothing
                } else {
                    // Timer tasks run on a background thread, so doSearch is posted to the UI
                    // thread. Example: typing "a" and then "ab" within 600 ms cancels the first
                    // timer, and only one search runs. It reads mQuery when the timer fires, so it
                    // uses the latest text.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doSearch(mQuery);
                                }
                            });
                        }
                    }, 600);
                }
            }
            return false;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent();

        // Rows are read from the adapter, not from mSearchItems. Header rows ignore clicks.
        SearchItem item = mAdapter.getItems().get(position);
        if (!item.isHeader()) {
            intent.putExtra(EXTRA_FIELD, mField);

            Place place = item.getPlace();
            // A row without a Place is usable only at position 1, the default near-by row, which
            // opens ClosestStopActivity. Any other such row only shows a toast.
            if (place == null) {
                if (position == 1) {
                    startActivityForResult(new Intent(this, ClosestStopActivity.class), LOCATION_STOP_REQUEST_ID);
                } else {
                    Toast.makeText(this, getString(R.string.wrong_selected_address), Toast.LENGTH_SHORT).show();
                }
            } else {
                // In the default list, row 1 always goes to ClosestStopActivity, even when it
                // already holds a located place. While searching, position 1 is simply the first
                // result.
                if (position == 1 && (!isSearching)) {
                    startActivityForResult(new Intent(this, ClosestStopActivity.class), LOCATION_STOP_REQUEST_ID);
                } else {
                    if (item.getType().equals("address")) {
                        // Address rows need a position with nonzero latitude and longitude. For
                        // example, a saved address with longitude 0 gets the incomplete-address
                        // toast, and the activity stays open.
                        if (place.getPosition() == null || place.getPosition().getLongitude() == 0 || place.getPosition().getLatitude() == 0) {
                            Toast.makeText(this, getString(R.string.incompleted_address), Toast.LENGTH_SHORT).show();
                        } else {
                            intent.putExtra(EXTRA_FIELD_CONTENT, item.getPlace());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // Only non-address rows (search results and history) are written to
                        // history, when the history is enabled. The keyboard is hidden before the
                        // activity closes.
                        if (SettingsHelper.isHistoryEnabled())
                            new PlaceHistorySaveTask().execute(place);
                        Utils.hideKeyboard(searchView);
                        intent.putExtra(EXTRA_FIELD_CONTENT, item.getPlace());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        // The tag is the query set in doSearch, so ResultTask titles the results with the text
        // that produced them, even if the user has typed more since.
        App.debug(LOG_TAG, "Serveur response >> " + response.toString());
        new ResultTask((String) tag).execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // On failure only the loader is hidden. The adapter that doSearch cleared stays empty.
        App.error(LOG_TAG, "Search Error >> " + error.toString() + " | " + responseText);
        mLoader.setVisibility(View.GONE);
    }

    /**
     * The header and the near-by row are built at once. The near-by row has no Place until
     * onPositionLocated supplies one. AddressLoadTask then appends addresses and history in the
     * background and pushes the whole list to the adapter.
     */
    private void setupDefault() {
        mSearchItems.clear();
        mSearchItems.add(createSearchItem(getString(R.string.my_addresses), null, 0, null, true, null));
        mSearchItems.add(createSearchItem(getString(R.string.near_by), App.instance().getLastAddress(), R.drawable.ic_my_location, "address", false, null));
        new AddressLoadTask().execute();
    }

    public void startShowCase() {
        // Resetting the index means the next hide of the prompt records the shown flag.
        showCaseIndex = 0;

        // The tutorial prompt is shown only until it has been hidden once. onHidePromptComplete
        // then stores the flag.
        // Row 1 may be gone by now: a search emptied the list, or the screen was left.
        SearchPlaceAdapter.ViewHolder holder = (SearchPlaceAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
        if (!SettingsHelper.isShowCase("searchActivity") && holder != null) {
            showCase(holder.iconView, getString(R.string.tuto_7_title), getString(R.string.tuto_7_content));
        }
    }

    /**
     * The type strings used are "address", "place" and "history", with null for headers.
     * onItemClick tests for "address" to choose between the position check and the history save.
     */
    private SearchItem createSearchItem(String title, String description, int icon, String type, boolean isHeader, Place place) {
        SearchItem item = new SearchItem();
        item.setHeader(isHeader);
        item.setType(type);
        item.setTitle(title);
        item.setDescription(description);
        item.setPlace(place);
        item.setIcon(icon);
        return item;
    }

    private void showNetworkErrorDialog() {
        // The dialog closes only through its button: auto-dismiss, cancel and outside touch are
        // all off, so the callback dismisses it itself.
        new MaterialDialog.Builder(this).autoDismiss(false).cancelable(false).canceledOnTouchOutside(false).title(R.string.conection_error).content(R.string.network_error).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showSearchError() {
        // Same blocking dialog as showNetworkErrorDialog, with the server-response message
        // instead.
        new MaterialDialog.Builder(this).autoDismiss(false).cancelable(false).canceledOnTouchOutside(false).title(R.string.conection_error).content(R.string.server_response_error).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void doSearch(String query) {
        App.debug(LOG_TAG, "SearchQuery  >> " + query);
        // Setting isSearching stops the location callbacks from overwriting row 1, which will hold
        // a search result.
        isSearching = true;

        mLoader.setVisibility(View.VISIBLE);
        // The adapter is emptied at once, so old rows cannot be clicked while the request runs.
        // mSearchItems keeps its contents until ResultTask replaces them.
        mAdapter.clearItems();
        NetRequest request = new NetRequest(this);
        request.setTag(query);
        request.setOnNetResponseListener(this);
        // The query is URL-encoded, and the search is limited to the id of the currently selected
        // city.
        String url = "http://search-api.example/api/search_stop?query=" + Uri.encode(query) + "&city_id=" + SettingsHelper.getCurrentCity().getId();
        App.debug(LOG_TAG, "Search query " + url);
        request.load(App.getUrl(url));
    }

    /**
     * Writes the chosen place to the history table off the UI thread.
     */
    private class PlaceHistorySaveTask extends AsyncTask<Place, Void, Void> {

        @Override
        protected Void doInBackground(Place... params) {
            Place place = params[0];

            App.debug(LOG_TAG, "Current history " + SettingsHelper.getCurrentHistoryCount() + " " + SettingsHelper.getHistoryOptions());
            int count = mPlaceHistories.size();

            PlaceHistory history;
            // When the loaded count exceeds the history limit, the first loaded record is
            // overwritten; otherwise a record with id size + 1 is created and the stored count
            // updated. Example with limit 5: 6 records means record 0 is reused, and 5 records
            // means a new record with id 6.
            if (count > SettingsHelper.getHistoryOptions()) {
                history = mPlaceHistories.get(0);
            } else {
                history = new PlaceHistory();
                history.setId(mPlaceHistories.size() + 1);
                SettingsHelper.setCurrentHistoryCount(mPlaceHistories.size() + 1);
            }

            // The owner is the stored user, matching the user_id filter that AddressLoadTask reads
            // with.
            history.setUserId(App.instance().getStoredUser().getId());
            history.setPlace(place);

            history.save();
            App.debug(LOG_TAG, "Saving new history " + history.toString());
            return null;
        }
    }

    /**
     * Parses the server reply off the UI thread and then replaces the list with the results.
     */
    private class ResultTask extends AsyncTask<JsonObject, Void, ArrayList<SearchItem>> {
        private final String query;

        ResultTask(String query) {
            this.query = query;
        }

        @Override
        protected ArrayList<SearchItem> doInBackground(JsonObject... params) {
            ArrayList<SearchItem> items = new ArrayList<>();
            // The reply is expected to hold a top-level "entries" array, which Place.fromJson
            // turns into places.
            ArrayList<Place> places = Place.fromJson(params[0].get("entries").getAsJsonArray());
            // The header title is formatted with the query and the no-result text when there are
            // no places, or an empty string otherwise.
            items.add(createSearchItem(String.format(getString(R.string.search_result_for), query, ((places.size() == 0) ? getString(R.string.no_result) : "")), null, 0, null, true, null));

            for (int i = 0; i < places.size(); i++) {
                Place place = places.get(i);
                // Results are typed "place", so a click on one saves it to history and skips the
                // address position check.
                items.add(createSearchItem(place.getName(), place.getDescription(), R.drawable.ic_search, "place", false, place));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> searchItems) {
            super.onPostExecute(searchItems);
            // The whole list is replaced, default rows included, so the list holds only the header
            // and the results.
            mSearchItems.clear();
            mSearchItems.addAll(searchItems);
            mLoader.setVisibility(View.GONE);
            mAdapter.addItems(mSearchItems);
        }
    }

    /**
     * Builds the address and history rows off the UI thread. onPostExecute appends them to
     * mSearchItems, after the two rows setupDefault put there, and shows mSearchItems.
     */
    private class AddressLoadTask extends AsyncTask<Void, Void, ArrayList<SearchItem>> {

        @Override
        protected ArrayList<SearchItem> doInBackground(Void... params) {
            ArrayList<SearchItem> items = new ArrayList<>();
            Address address = new Address();
            // Only addresses whose user_id matches the stored user are read.
            ArrayList<Address> addresses = address.fromCursor(Database.instance().fetch(address.table(), null, "user_id=?", new String[]{String.valueOf(App.instance().getStoredUser().getId())}, null, null, null, null));

            for (int i = 0; i < addresses.size(); i++) {
                Address item = addresses.get(i);

                Place place = new Place();
                place.setId("");
                place.setName(item.getTitle());
                place.setDescription(item.getDescription());
                place.setPosition(item.getPosition());

                int icon;
                // The icon depends on the address id: id 1 gets the home icon, id 2 the work icon,
                // and any other id the generic address icon.
                if (item.getId() == 1) {
                    icon = R.drawable.ic_home;
                } else if (item.getId() == 2) {
                    icon = R.drawable.ic_work;
                } else {
                    icon = R.drawable.ic_address;
                }

                items.add(createSearchItem(item.getTitle(), item.getDescription(), icon, "address", false, place));
            }

            PlaceHistory history = new PlaceHistory();
            ArrayList<PlaceHistory> placeHistories = history.fromCursor(Database.instance().fetch(history.table(), null, "user_id=?", new String[]{String.valueOf(App.instance().getStoredUser().getId())}, null, null, null, null));

            // The history header is added even when there are no history rows.
            items.add(createSearchItem(getString(R.string.history), null, 0, null, true, null));

            // mPlaceHistories is refilled here, in the same order as the history rows, and is what
            // PlaceHistorySaveTask later counts and reuses.
            mPlaceHistories.clear();
            for (int i = 0; i < placeHistories.size(); i++) {
                PlaceHistory placeHistory = placeHistories.get(i);
                Place place = placeHistory.getPlace();
                items.add(createSearchItem(place.getName(), place.getDescription(), R.drawable.address_icon, "history", false, place));
                mPlaceHistories.add(placeHistory);
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> searchItems) {
            super.onPostExecute(searchItems);
            mSearchItems.addAll(searchItems);
            mAdapter.addItems(mSearchItems);
            // The prompt waits 500 ms so that the new rows can be laid out and row 1's view holder
            // can be found.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startShowCase();
                }
            }, 500);
        }
    }

    /**
     * Shows a tap-target tutorial prompt over the given view, with the primary color as
     * background.
     */
    private void showCase(View target, String primary, String secondary) {
        MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(target)
                .setBackgroundColour(ContextCompat.getColor(this, R.color.colorPrimary))
                .setPrimaryText(primary)
                .setSecondaryText(secondary);

        builder.setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
            @Override
            public void onHidePrompt(MotionEvent event, boolean tappedTarget) {

            }

            @Override
            public void onHidePromptComplete() {
                // Only the first hide stores the flag, after which startShowCase no longer shows
                // this prompt.
                if (showCaseIndex == 0) {
                    SettingsHelper.setShowCase("searchActivity", true);
                    showCaseIndex ++;
                }
            }
        });

        builder.show();
    }
}
