/*
 * Runs a search screen that looks up either bus lines or bus stops and lists the results. The
 * search button, the keyboard search key and each non-empty edit of the text field call doSearch,
 * which sends a network request tagged with the current search type. When a response arrives with
 * a tag that still matches, an AsyncTask parses it off the main thread and then fills mBuses or
 * mPlaces and attaches the matching adapter. Tapping a row indexes that list by position to open a
 * detail activity. Switching the radio button changes the search type and calls clear().
 */
package com.zenlanix.talibi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.activities.BusActivity;
import com.zenlanix.talibi.activities.BusLineActivity;
import com.zenlanix.talibi.adapters.BusAdapter;
import com.zenlanix.talibi.adapters.StopBusAdapter;
import com.zenlanix.talibi.adapters.StopSearchAdapter;
import com.zenlanix.talibi.helpers.ClearableEditText;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.Place;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * The fragment registers itself as the listener for the text field, the search button, the radio
 * group, the clear control and network results, so all these callbacks share the fields below.
 */
public class LineFragment extends Fragment implements TextView.OnEditorActionListener, TextWatcher, OnNetResponse, RadioGroup.OnCheckedChangeListener, View.OnClickListener, ClearableEditText.Listener {
    private static final String LOG_TAG = "LineFragment";

    private RecyclerView mRecyclerView;
    private BusAdapter mBusAdapter;
    private StopBusAdapter mStopAdapter;
    private View mLoader;
    /**
     * Holds the buses from the latest bus search; the item click handler reads the tapped row from
     * here by its position.
     */
    private ArrayList<Bus> mBuses = new ArrayList<>();
    /**
     * Holds the places from the latest stop search, indexed by row position in the same way as
     * mBuses.
     */
    private ArrayList<Place> mPlaces = new ArrayList<>();

    private RadioButton mBusRadio;
    private ImageView mSearchIcon;
    private ClearableEditText mEditField;
    private AppCompatButton mSearchButton;

    /**
     * Set by the button, the search key and every non-empty text edit; clear() resets it to an
     * empty string.
     */
    private String mQuery;

    // the default search type
    private SearchType mSearchType = SearchType.BUS;
    /**
     * Adapter for stop results; the stop task attaches it in place of the bus adapter.
     */
    private StopSearchAdapter mBusStopAdapter;
    /**
     * Made visible only when a finished search returns zero entries; doSearch and clear() hide it
     * again.
     */
    private View mNoResultView;

    public LineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoResultView = view.findViewById(R.id.no_result);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The current search type decides which list the position indexes, so it has to
                // match the adapter on screen.
                if (mSearchType.equals(SearchType.BUS)) {
                    final Intent intent = new Intent(getActivity(), BusActivity.class);
                    intent.putExtra("extra_no_result", "yes");
                    intent.putExtra("extra_bus", mBuses.get(position));
                    startActivity(intent);
                } else {
                    final Place place = mPlaces.get(position);

                    final Intent intent = new Intent(getActivity(), BusLineActivity.class);
                    intent.putExtra(BusLineActivity.EXTRA_PLACE, place);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        mBusAdapter = new BusAdapter(getActivity());
        mBusStopAdapter = new StopSearchAdapter(getContext());
        mStopAdapter = new StopBusAdapter(getActivity());
        // The bus adapter is attached first to match the default BUS type; each result task
        // attaches its own adapter again.
        mRecyclerView.setAdapter(mBusAdapter);

        mLoader = view.findViewById(R.id.loader);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        mBusRadio = (RadioButton) view.findViewById(R.id.bus_radio);
        mSearchIcon = (ImageView) view.findViewById(R.id.search_icon);
        mSearchButton = (AppCompatButton) view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);

        mEditField = (ClearableEditText) view.findViewById(R.id.search_line_edit);
        mEditField.setListener(this);
        // Shows a search action key on the keyboard; onEditorAction reacts only to that action id.
        mEditField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditField.setOnEditorActionListener(this);
        mEditField.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the search button registers this listener, so every click here starts a search with
        // the field's current text.
        mQuery = mEditField.getText().toString();

        Utils.hideKeyboard(mEditField);
        doSearch(mQuery);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Utils.hideKeyboard(v);
            mQuery = mEditField.getText().toString();
            // do search
            doSearch(mQuery);
        }

        // Returning false leaves the event unconsumed, so the editor's default handling still runs
        // after the search starts.
        return false;
    }

    /**
     * The loader stays visible and the list stays hidden until a response or failure arrives. The
     * search type is the request tag, which comes back in both callbacks.
     */
    private void doSearch(final String query) {
        mLoader.setVisibility(View.VISIBLE);
        mNoResultView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        final NetRequest request = new NetRequest(getContext());
        request.setTag(mSearchType);
        request.setOnNetResponseListener(this);
        // the query is encoded so it cannot alter the request path or parameters
        final String encodedQuery = Uri.encode(query);
        // The city id is read at request time. For the query "a b", the BUS type builds
        // search_bus?q=a%20b&city_id=<current id>, while STOP puts the encoded query in the path
        // instead.
        final String url = mSearchType == SearchType.BUS
                ? "http://api.example/api/search_bus?q=" + encodedQuery + "&city_id=" + SettingsHelper.getCurrentCity().getId()
                : "http://api.example/api/search_stop/" + encodedQuery;
        request.load(url);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        final String searchString = s.toString();

        // An empty text starts no request. This lets clear(), which empties the field and so fires
        // this watcher, avoid triggering a search.
        if (!searchString.isEmpty()) {
            mQuery = searchString;

            // When the Wi-Fi-only setting is on, typing searches only while a network is active
            // and it is not mobile data. The button and the search key call doSearch directly
            // without this check.
            if (SettingsHelper.isUseOnlyWifiEnabled()) {
                if (App.instance().isNetworkActive() && !App.instance().isMobileData()) {
                    doSearch(mQuery);
                }
            } else {
                doSearch(mQuery);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // All four values come from one comparison: the bus radio selects the bus icon, text, hint
        // and type, and any other checked id selects the stop versions.
        final int icon = checkedId == mBusRadio.getId() ? R.drawable.ic_bus : R.drawable.ic_bus_stop;
        final int buttonText = checkedId == mBusRadio.getId() ? R.string.search_bus : R.string.search_bus_stop;
        final int searchHint = checkedId == mBusRadio.getId() ? R.string.bus_search_hint : R.string.bus_stop_search_hint;
        mSearchType = checkedId == mBusRadio.getId() ? SearchType.BUS : SearchType.STOP;

        mEditField.setHint(getString(searchHint));
        mSearchButton.setText(getString(buttonText));
        mSearchIcon.setImageResource(icon);

        // Switching type drops the old query and hides the list, so results of the other type are
        // not left on screen.
        clear();
    }

    @Override
    public void didClearText() {
        clear();
    }

    /**
     * Resets the query and the field, empties both stop adapters, and hides the list, loader and
     * no-result view.
     */
    private void clear() {
        mQuery = "";
        mEditField.setText(null);
        mStopAdapter.clearItems();
        mBusStopAdapter.clearItems();
        mRecyclerView.setVisibility(View.GONE);
        mLoader.setVisibility(View.GONE);
        mNoResultView.setVisibility(View.GONE);
    }

    @Override
    public void onResponseCompleted(JsonObject json, Object tag) {
        App.debug(LOG_TAG, "Server response >> " + json.toString());

        // The tag is the search type set in doSearch, so each response is parsed as what it was
        // asked for, and one asked before the type was switched is dropped.
        if (tag == mSearchType) {
            // Parsing runs on an AsyncTask background thread; its onPostExecute then updates the
            // views on the main thread.
            if (mSearchType.equals(SearchType.BUS)) {
                new BusSearchDataTask().execute(json);
            } else {
                new BusStopSearchDataTask().execute(json);
            }
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseString, Object tag) {
        final String err = error.toString() + " | " + responseString;
        App.error(LOG_TAG, "Server error >> " + err);

        // Hiding the loader and list, with the no-result view still hidden by doSearch, leaves the
        // result area empty after a failure.
        mLoader.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Turns the response's entries into Bus objects in the background, then replaces mBuses and
     * shows them.
     */
    private class BusSearchDataTask extends AsyncTask<JsonObject, Void, ArrayList<Bus>> {

        @Override
        protected ArrayList<Bus> doInBackground(JsonObject... params) {
            JsonObject json = params[0];
            final ArrayList<Bus> buses = new ArrayList<>();
            // The response must hold an "entries" array; its elements are turned into buses in
            // array order.
            JsonArray array = json.get("entries").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject object = array.get(i).getAsJsonObject();

                // Replaces the flat fields with a nested operator object before Bus.fromJson reads
                // the entry. For example, operator 3 with type "X" becomes "operator": {"id": 3,
                // "name": "X"}.
                JsonObject opObj = new JsonObject();
                opObj.addProperty("id", object.get("operator").getAsInt());
                opObj.addProperty("name", object.get("type").getAsString());
                object.add("operator", opObj);
                Bus bus = Bus.fromJson(object);
                App.debug(LOG_TAG, "Bus >> " + bus.toString());
                buses.add(bus);
            }

            return buses;
        }

        @Override
        protected void onPostExecute(ArrayList<Bus> buses) {
            super.onPostExecute(buses);
            mBuses.clear();
            mBuses.addAll(buses);

            // The bus adapter is attached again because a stop search may have replaced it.
            mRecyclerView.setAdapter(mBusAdapter);
            mBusAdapter.addItems(buses);
            mLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // With zero buses, the empty list is still made visible and the no-result view is
            // shown as well.
            if (buses.size() == 0) {
                mNoResultView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the response's entries into Place objects in the background, then replaces mPlaces and
     * shows them.
     */
    private class BusStopSearchDataTask extends AsyncTask<JsonObject, Void, ArrayList<Place>> {

        @Override
        protected ArrayList<Place> doInBackground(JsonObject... params) {
            JsonObject json = params[0];
            return Place.fromJson(json.get("entries").getAsJsonArray());
        }

        @Override
        protected void onPostExecute(ArrayList<Place> places) {
            super.onPostExecute(places);

            mPlaces.clear();
            mPlaces.addAll(places);

            mRecyclerView.setAdapter(mBusStopAdapter);
            // Passes mPlaces itself, the same list the click handler indexes by position.
            mBusStopAdapter.addItems(mPlaces);
            mLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            if (places.size() == 0) {
                mNoResultView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Serves both as the fragment's current mode and as the request tag that onResponseCompleted
     * compares by identity.
     */
    private enum SearchType {BUS, STOP}
}
