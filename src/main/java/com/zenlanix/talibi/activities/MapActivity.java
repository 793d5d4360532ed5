/*
 * Shows the routes between a start and an end place on a map, with a sliding panel listing the
 * steps of one itinerary at a time, and lets the user page through alternative itineraries and
 * start navigation on one of them. Itineraries come from one of three sources: the saved state
 * bundle, a route history passed in the intent, or a server request whose JSON reply ItineraryTask
 * parses on a background thread. Every path that receives itineraries fills the distance and
 * duration labels and the adapter from the selected itinerary, then runs MapProcessTask, which
 * builds the polyline and marker options in the background and draws them once the map exists.
 * mItineraries and mCurrentItinerary are the shared state read by the chevrons, the Go button and
 * onSaveInstanceState. A non-cancellable progress dialog opens in onCreate and is closed by each
 * path that finishes loading or fails.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.RouteAdapter;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Itinerary;
import com.zenlanix.talibi.models.Leg;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Route;
import com.zenlanix.talibi.models.RouteHistory;
import com.zenlanix.talibi.models.RouteItem;
import com.zenlanix.talibi.services.NavigationService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, OnNetResponse, View.OnClickListener, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Intent keys; start and end places are read as Place parcelables, and both must be present
     * because onCreate reads their names at once, while the route history is optional.
     */
    public static final String EXTRA_START_PLACE    = "extra_start_place";
    public static final String EXTRA_END_PLACE      = "extra_end_place";
    public static final String EXTRA_ROUTE_HISTORY  = "extra_route_history";

    /**
     * Bundle keys used only between onSaveInstanceState and handleRestoreState.
     */
    private static final String EXTRA_ITINERARIES = "extra_itineraries";
    private static final String EXTRA_CURRENT_ITINERARY = "extra_current_itinerary";

    private static final String LOG_TAG = "MapActivity";

    private GoogleMap map;

    /**
     * Filled by MapProcessTask in the background and turned into map markers on the main thread;
     * mMarkers keeps the drawn markers so the next drawing can remove them first.
     */
    private ArrayList<MarkerOptions> mMarkersOptions = new ArrayList<>();
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Alternatives for the current start and end pair; mCurrentItinerary indexes this list and
     * marks the itinerary shown and sent to navigation.
     */
    private ArrayList<Itinerary> mItineraries = new ArrayList<>();
    private int mCurrentItinerary = 0;
    private Place startPlace, endPlace;
    /**
     * Set when the screen opens from a history entry or after a non-empty server result; while
     * set, getRoute shows its itineraries and sends no request.
     */
    private RouteHistory mRouteHistory;
    private PolylineOptions mPolyLineOptions;
    private Polyline mPolyLine;
    private RouteAdapter mAdapter;
    private SlidingUpPanelLayout panelLayout;
    /**
     * Holds the bounds of the markers last drawn; onPanelSlide rebuilds the same bounds to refit
     * the camera as the panel moves.
     */
    private LatLngBounds.Builder mLatLngBoundBuilder;
    private AppCompatButton mGoButton;
    private View mChevronLeft, mChevronRight;
    private TextView mDuration, mDistance;

    private MaterialDialog progressDialog;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        startPlace  = getIntent().getParcelableExtra(EXTRA_START_PLACE);
        endPlace    = getIntent().getParcelableExtra(EXTRA_END_PLACE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(String.format(getString(R.string.from), startPlace.getName()));
        toolbar.setSubtitle(String.format(getString(R.string.to), endPlace.getName()));

        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then map stays null and drawing has to
        // wait.
        mapFragment.getMapAsync(this);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RouteAdapter(this);
        recyclerView.setAdapter(mAdapter);

        panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // When anchored, the panel is 0.35 of the layout height, so the map stays visible above
        // it.
        panelLayout.setAnchorPoint(0.35f);
        panelLayout.addPanelSlideListener(this);
        // The panel stays hidden until itineraries are shown; ItineraryTask and getRoute move it
        // to ANCHORED.
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        mChevronLeft    = findViewById(R.id.chevron_left);
        mChevronRight   = findViewById(R.id.chevron_right);
        mChevronLeft.setOnClickListener(this);
        mChevronRight.setOnClickListener(this);

        //Itinerary controller
        mDistance       = (TextView) findViewById(R.id.distance);
        mDuration       = (TextView) findViewById(R.id.duration);

        mGoButton = (AppCompatButton) findViewById(R.id.go_button);
        mGoButton.setOnClickListener(this);

        if(getIntent().hasExtra(EXTRA_ROUTE_HISTORY)){
            // With a history entry present, getRoute reuses its stored itineraries instead of
            // asking the server.
            mRouteHistory = getIntent().getParcelableExtra(EXTRA_ROUTE_HISTORY);
        }

        // The dialog can't be cancelled by the user, so each loading path has to end in
        // hideProgressDialog or in an error dialog that calls it.
        showProgressDialog();

        // On recreation, itineraries come from the bundle and no request is sent. A screen
        // recreated while its request was loading saved no itinerary and asks again.
        if(savedInstanceState != null && !savedInstanceState.getParcelableArrayList(EXTRA_ITINERARIES).isEmpty()){

            handleRestoreState(savedInstanceState);
        }
        else{

            getRoute();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putParcelableArrayList(EXTRA_ITINERARIES,      mItineraries);
        outState.putParcelable(EXTRA_ROUTE_HISTORY,             mRouteHistory);
        outState.putInt(EXTRA_CURRENT_ITINERARY,                mCurrentItinerary);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean handled = true;
        if(item.getItemId() == android.R.id.home){

            finish();
        }
        else{

            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if(panelLayout != null && panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){

            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMyLocationEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        panelLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // The top padding equals the action bar height, so the map's controls and
                        // camera fits stay below the toolbar.
                        map.setPadding(0,
                                MapActivity.this.getSupportActionBar().getHeight(),
                                20,
                                68);

                        // Removing the listener applies this padding only once; after that
                        // onPanelSlide sets the padding.
                        panelLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.go_button :{

                // Sends the itinerary at mCurrentItinerary to NavigationService as a start action,
                // under the service's route extra.
                Intent serviceIntent = new Intent(MapActivity.this, NavigationService.class);
                serviceIntent.setAction(NavigationService.ACTION_START);
                serviceIntent.putExtra(NavigationService.EXTRA_ROUTE, mItineraries.get(mCurrentItinerary));
                startService(serviceIntent);

                break;
            }
            case R.id.chevron_left: {

                // Example: at index 1, the new index is 0, so the left chevron is hidden, the
                // right one shown, labels and list refreshed, and the map redrawn for itinerary 0.
                if(mCurrentItinerary > 0){

                    int newItinerary = mCurrentItinerary - 1;
                    if(newItinerary >= 0){

                        if(newItinerary == 0){

                            mChevronLeft.setVisibility(View.INVISIBLE);
                        }

                        mChevronRight.setVisibility(View.VISIBLE);

                        mCurrentItinerary = newItinerary;
                        Itinerary itinerary = mItineraries.get(mCurrentItinerary);

                        mDistance.setText(Utils.distanceToText(itinerary.getDistance()));
                        mDuration.setText(Utils.toTime(itinerary.getDuration()));

                        // Each route of the itinerary becomes a "route" list item; ItineraryTask,
                        // handleRestoreState and getRoute build the list the same way.
                        ArrayList<RouteItem> items = new ArrayList<>();

                        ArrayList<Route> routes = itinerary.getRoutes();
                        for(int i = 0; i < routes.size(); i++){

                            RouteItem item = new RouteItem();
                            item.type = "route";
                            item.route = routes.get(i);
                            items.add(item);
                        }

                        mAdapter.addItems(items);

                        // MapProcessTask removes the previous markers and polyline in onPreExecute
                        // before drawing this itinerary.
                        new MapProcessTask().execute(itinerary);
                    }
                    else{

                        mChevronLeft.setVisibility(View.INVISIBLE);
                    }
                }
                else{

                    mChevronLeft.setVisibility(View.INVISIBLE);
                }

                break;
            }

            case R.id.chevron_right: {

                // Example with three itineraries: from index 1 the new index 2 is below 3 and is
                // shown with both chevrons visible; a further press computes 3, fails the inner
                // check and hides the right chevron.
                if(mCurrentItinerary < mItineraries.size()){

                    int newItinerary = mCurrentItinerary + 1;
                    if(newItinerary < mItineraries.size()){

                        mChevronRight.setVisibility(View.VISIBLE);
                        mChevronLeft.setVisibility(View.VISIBLE);

                        mCurrentItinerary = newItinerary;
                        Itinerary itinerary = mItineraries.get(mCurrentItinerary);

                        mDistance.setText(Utils.distanceToText(itinerary.getDistance()));
                        mDuration.setText(Utils.toTime(itinerary.getDuration()));

                        ArrayList<RouteItem> items = new ArrayList<>();

                        ArrayList<Route> routes = itinerary.getRoutes();
                        for(int i = 0; i < routes.size(); i++){

                            RouteItem item = new RouteItem();
                            item.type = "route";
                            item.route = routes.get(i);
                            items.add(item);
                        }

                        mAdapter.addItems(items);

                        new MapProcessTask().execute(itinerary);
                    }
                    else{

                        mChevronRight.setVisibility(View.INVISIBLE);
                    }
                }
                else{

                    mChevronRight.setVisibility(View.INVISIBLE);
                }

                break;
            }
        }
    }

    /**
     * Changes margins only when the view's layout params support them, and otherwise does nothing;
     * requestLayout makes the new margins take effect.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

        // Runs only after a drawing has produced markers and bounds, because
        // LatLngBounds.Builder.build throws when no point was included.
        if(map != null && mMarkers.size() > 0 && mLatLngBoundBuilder != null){

            // Bottom space covered by the panel: layout height times offset plus the collapsed
            // panel height, truncated to int; for example 1000 px at offset 0.5 with a 68 px panel
            // gives 568 px.
            int pad = (int)(panelLayout.getHeight() * slideOffset + panelLayout.getPanelHeight());
            // Adding the Go button height to the bottom padding keeps the fitted bounds clear of
            // both the panel and the button.
            map.setPadding(20,
                    getActionBarHeight(),
                    20,
                    mGoButton.getHeight() + pad);

            LatLngBounds bounds = mLatLngBoundBuilder.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));

            // The Go button's bottom margin follows the panel, so the button sits just above it.
            setMargins(mGoButton, 0, 0, 16,  pad);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {

        App.debug(LOG_TAG, "Server response >> " + response.toString());
        new ItineraryTask().execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {

        App.error(LOG_TAG, error.toString() + " | " + responseText);
        showServerError();
    }

    /**
     * Draws one itinerary in three steps: onPreExecute removes the previous drawing on the main
     * thread, doInBackground builds options into the shared fields, and onPostExecute adds them to
     * the map. Only the first parameter is read.
     */
    private class MapProcessTask extends AsyncTask<Itinerary, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Markers are removed from the map here, but mMarkers is only cleared in
            // onPostExecute, just before the new markers are added.
            for(int i = 0; i < mMarkers.size(); i++){

                mMarkers.get(i).remove();
            }

            if(mPolyLine != null){

                mPolyLine.remove();
            }
        }

        @Override
        protected Void doInBackground(Itinerary... params) {

            Itinerary itinerary = params[0];

            // The polyline runs through the position of every leg of every route in order, so
            // consecutive routes are drawn as one joined line.
            mPolyLineOptions = new PolylineOptions();
            mPolyLineOptions.color(Color.BLUE)
                    .geodesic(true);

            mMarkersOptions.clear();

            ArrayList<Route> routes = itinerary.getRoutes();
            for(int i = 0; i < routes.size(); i++){

                Route route = routes.get(i);

                ArrayList<Leg> legs = route.getLegs();
                for(int j = 0; j < legs.size(); j++){

                    Leg leg = legs.get(j);
                    // A marker is made only for a leg whose id equals its route's start or end
                    // place id; those ids are strings and must parse as integers, or
                    // Integer.parseInt throws.
                    if(leg.getId() == Integer.parseInt(route.getStartPlace().getId())
                    || leg.getId() == Integer.parseInt(route.getEndPlace().getId())){

                        MarkerOptions markerOption = new MarkerOptions()
                                .position(leg.getPosition().getLatLng())
                                .title(leg.getName());
                        if(!mMarkersOptions.contains(markerOption)){

                            mMarkersOptions.add(markerOption);
                        }

                    }
                    mPolyLineOptions.add(leg.getPosition().getLatLng());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);

            // Before the map is ready, the drawing waits for it: this callback comes after
            // onMapReady has set map.
            if (map == null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        onPostExecute(aVoid);
                    }
                });
                return;
            }

            // The polyline is added first, so markers drawn after it come from the same itinerary.
            mPolyLine = map.addPolyline(mPolyLineOptions);

            App.debug(LOG_TAG, "Nb. markers " + mMarkersOptions.size());
            // A new builder each time makes the bounds cover only this itinerary's markers; with a
            // start and an end marker the camera fits the box holding both, with 30 px of padding.
            mLatLngBoundBuilder = new LatLngBounds.Builder();
            mMarkers.clear();

            for (int i = 0; i < mMarkersOptions.size(); i++){

                Marker marker = map.addMarker(mMarkersOptions.get(i));
                mMarkers.add(marker);
                mLatLngBoundBuilder.include(marker.getPosition());
            }

            LatLngBounds bounds = mLatLngBoundBuilder.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));

            // The Go button only appears once an itinerary has been drawn.
            mGoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the server reply into itineraries in the background, then, on the main thread,
     * replaces the list and shows the first one, or reports that nothing was found.
     */
    private class ItineraryTask extends AsyncTask<JsonObject, Void, ArrayList<Itinerary>>{

        @Override
        protected ArrayList<Itinerary> doInBackground(JsonObject... params) {

            ArrayList<Itinerary> itineraries = new ArrayList<>();
            // The reply must have a "routes" array; its elements are parsed in order, so list
            // index 0 is the server's first route.
            JsonArray routes = params[0].get("routes").getAsJsonArray();

            for(int i = 0; i < routes.size(); i++){

                Itinerary itinerary = Itinerary.fromJson(routes.get(i).getAsJsonObject());
                itineraries.add(itinerary);
            }

            // A history entry is created only for a non-empty result and only when the screen was
            // not opened from an existing history; it is saved when the history is enabled. This
            // runs on the background thread.
            if(itineraries.size() > 0 && mRouteHistory == null){

                mRouteHistory = new RouteHistory();
                // The history entry records the stored user's id along with both places and all
                // parsed itineraries.
                mRouteHistory.setUserId(App.instance().getStoredUser().getId());
                mRouteHistory.setStartPlace(startPlace);
                mRouteHistory.setEndPlace(endPlace);
                mRouteHistory.setItineraries(itineraries);
                if (SettingsHelper.isHistoryEnabled())
                    mRouteHistory.fireBaseSave();
                App.debug(LOG_TAG, "Saving history >> " + mRouteHistory.toString());
            }

            return itineraries;
        }

        @Override
        protected void onPostExecute(ArrayList<Itinerary> itineraries) {
            super.onPostExecute(itineraries);

            // Replacing the list and resetting the index means a retry never mixes in itineraries
            // from an earlier reply.
            mItineraries.clear();
            mItineraries.addAll(itineraries);
            mCurrentItinerary = 0;

            // With no itinerary nothing is drawn; the dialog's only button closes the screen.
            if(mItineraries.size() == 0){

                hideProgressDialog();
                showNoResultDialog();
            }
            else{

                // The right chevron appears only with at least two itineraries; for example three
                // routes show index 0 with the right chevron visible.
                if(mItineraries.size() > 1){

                    mChevronRight.setVisibility(View.VISIBLE);
                }

                Itinerary itinerary = mItineraries.get(mCurrentItinerary);

                mDistance.setText(Utils.distanceToText(itinerary.getDistance()));
                mDuration.setText(Utils.toTime(itinerary.getDuration()));

                ArrayList<RouteItem> items = new ArrayList<>();

                ArrayList<Route> routes = itinerary.getRoutes();
                for(int i = 0; i < routes.size(); i++){

                    RouteItem item = new RouteItem();
                    item.type = "route";
                    item.route = routes.get(i);
                    items.add(item);
                }

                mAdapter.addItems(items);

                new MapProcessTask().execute(itinerary);

                hideProgressDialog();

                // Anchoring reveals the panel that onCreate left hidden.
                panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
            }
        }
    }

    /**
     * Rebuilds the screen from the bundle; onCreate only calls this when the saved list is
     * non-empty, so the saved index points into it.
     */
    private void handleRestoreState(Bundle savedInstanceState){

        mItineraries.clear();

        ArrayList<Itinerary> itineraries = savedInstanceState.getParcelableArrayList(EXTRA_ITINERARIES);
        mRouteHistory = savedInstanceState.getParcelable(EXTRA_ROUTE_HISTORY);
        mItineraries.addAll(itineraries);
        // The saved index, not 0, decides which itinerary is shown after recreation.
        mCurrentItinerary = savedInstanceState.getInt(EXTRA_CURRENT_ITINERARY);

        Itinerary itinerary = mItineraries.get(mCurrentItinerary);

        mDistance.setText(Utils.distanceToText(itinerary.getDistance()));
        mDuration.setText(Utils.toTime(itinerary.getDuration()));

        ArrayList<RouteItem> items = new ArrayList<>();

        ArrayList<Route> routes = itinerary.getRoutes();
        for(int i = 0; i < routes.size(); i++){

            RouteItem item = new RouteItem();
            item.type = "route";
            item.route = routes.get(i);
            items.add(item);
        }

        mAdapter.addItems(items);

        // Chevrons follow the restored index: at index 1 of 3 both show, and at index 2 of 3 only
        // the left one shows.
        if(mCurrentItinerary > 0){

            mChevronLeft.setVisibility(View.VISIBLE);
        }
        else{
            mChevronLeft.setVisibility(View.INVISIBLE);
        }

        // Only show the right chevron when a next itinerary exists
        if(mCurrentItinerary < mItineraries.size() - 1){

            mChevronRight.setVisibility(View.VISIBLE);
        }
        else{
            mChevronRight.setVisibility(View.INVISIBLE);
        }

        new MapProcessTask().execute(mItineraries.get(mCurrentItinerary));

        hideProgressDialog();
    }

    /**
     * Shows the itineraries of the history entry without any network call, or else checks
     * connectivity and sends the request whose reply reaches onResponseCompleted or
     * onResponseFailed. It runs from onCreate and from the retry buttons.
     */
    private void getRoute(){

        if(mRouteHistory != null){

            mItineraries.clear();
            mItineraries.addAll(mRouteHistory.getItineraries());
            mCurrentItinerary = 0;
            // The history entry must hold at least one itinerary, since index 0 is read without a
            // check.
            Itinerary itinerary = mItineraries.get(mCurrentItinerary);

            mDistance.setText(Utils.distanceToText(itinerary.getDistance()));
            mDuration.setText(Utils.toTime(itinerary.getDuration()));

            ArrayList<RouteItem> items = new ArrayList<>();

            ArrayList<Route> routes = itinerary.getRoutes();
            for(int i = 0; i < routes.size(); i++){

                RouteItem item = new RouteItem();
                item.type = "route";
                item.route = routes.get(i);
                items.add(item);
            }

            mAdapter.addItems(items);

            new MapProcessTask().execute(itinerary);

            hideProgressDialog();

            if(mItineraries.size() > 1){

                mChevronRight.setVisibility(View.VISIBLE);
            }
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }
        else{

            // Without a network the dialog offers a retry, which calls this method again.
            if(!App.instance().isNetworkActive()){
                showNetworkError();
            }
            else{

                NetRequest request = new NetRequest(this);
                request.setOnNetResponseListener(this);
                String startPoint, endPoint;
                // A place with a non-empty id is sent by id; one without an id is sent as its
                // position's text form.
                if(startPlace.getId().isEmpty()){

                    startPoint = startPlace.getPosition().toString();
                }
                else{

                    startPoint = startPlace.getId();
                }

                if(endPlace.getId().isEmpty()){

                    endPoint = endPlace.getPosition().toString();
                }
                else{

                    endPoint = endPlace.getId();
                }

                // The path carries start then end, followed by the detailed flag and the app
                // version as api_version; App.getUrl produces the URL actually loaded.
                String url = "http://routes.example/api/get_route/"
                        + startPoint + "/"
                        + endPoint + "/"
                        + "?detailed=1"
                        + "&api_version=" + App.instance().getVersion();
                request.setRequestUrl(App.getUrl(url));
                request.load();
            }
        }
    }

    private void createProgressDialog(){

        progressDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.searching_itinerary)
                .progress(true, 0)
                .build();
    }

    private void showProgressDialog(){

        if(progressDialog == null){

            createProgressDialog();
        }

        if(!progressDialog.isShowing()){

            progressDialog.show();
        }
    }

    private void hideProgressDialog(){

        if(null != progressDialog && progressDialog.isShowing()){

            progressDialog.dismiss();
        }
    }

    private void showNetworkError(){

        hideProgressDialog();

        new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .title(R.string.conection_error)
                .content(R.string.network_error)
                .positiveText(R.string.retry)
                .negativeText(R.string.exit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                        showProgressDialog();
                        getRoute();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    private void showServerError(){

        hideProgressDialog();

        new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .title(R.string.server_error)
                .content(R.string.server_response_error)
                .positiveText(R.string.retry)
                .negativeText(R.string.exit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                        showProgressDialog();
                        getRoute();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    private void showNoResultDialog(){

        hideProgressDialog();

        new MaterialDialog
                .Builder(this)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .title(R.string.info)
                .content(String.format(getString(R.string.no_route_found_error),
                    startPlace.getName(), endPlace.getName()))
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    private int getActionBarHeight(){

        int height = 0;
        if(mActionBar != null){

            height = mActionBar.getHeight();
        }

        return height;
    }

    private void getSuggestions(){

        mAdapter.addItem(new RouteItem("loader"));
        NetRequest request = new NetRequest(this);
        request.setOnNetResponseListener(new OnNetResponse() {
            @Override
            public void onResponseCompleted(JsonObject response, Object tag) {

            }

            @Override
            public void onResponseFailed(NetError error, String responseText, Object tag) {

            }
        });

        String startPoint, endPoint;
        if(startPlace.getId().isEmpty()){

            startPoint = startPlace.getPosition().toString();
        }
        else{

            startPoint = startPlace.getId();
        }

        if(endPlace.getId().isEmpty()){

            endPoint = endPlace.getPosition().toString();
        }
        else{

            endPoint = endPlace.getId();
        }

        String url = "http://routes.example/api/route_suggestion/"
                + startPoint + "/"
                + endPoint + "/"
                + App.instance().getLastPosition().toSimpleString();
        request.load(url);
    }
}
