/*
 * Runs a search screen with two modes: a bus itinerary search between a start place and an end
 * place, and a driver search. It also shows a feed of items in an auto-advancing pager and in a
 * list. Places come back from SearchActivity through onActivityResult and are kept in startPlace
 * and endPlace; onClick swaps them, and handleSearchStopButton checks them before opening
 * MapActivity. loadFeeds fetches the feed and FeedParserTask parses the response off the main
 * thread, then refills the shared feedItems list in place and tells both adapters to redraw. With
 * no network, a one-second poll waits for a connection and then loads the feed, and a six-step
 * guided tour can walk the user through the controls.
 */
package com.zenlanix.talibi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.activities.DriveFindActivity;
import com.zenlanix.talibi.activities.DriversActivity;
import com.zenlanix.talibi.activities.MapActivity;
import com.zenlanix.talibi.activities.SearchActivity;
import com.zenlanix.talibi.adapters.FeedListAdapter;
import com.zenlanix.talibi.adapters.FeedPageAdapter;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.FeedItem;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Acts as its own listener for image transitions, network responses and clicks, so every click
 * from the wired views arrives in onClick and is told apart by view id.
 */
public class SearchFragment extends Fragment implements
        KenBurnsView.TransitionListener, OnNetResponse, View.OnClickListener {

    /**
     * Each key serves twice: as a saved-state key for its place, and as the field marker sent to
     * SearchActivity and compared in onActivityResult to pick the input that receives the place.
     */
    public static final String END_FIELD = "end_field";
    public static final String START_FIELD = "start_field";
    private static final String LOG_TAG = "SearchFragment";
    /**
     * After this many finished Ken Burns transitions, onTransitionEnd flips the ViewSwitcher to
     * its other image.
     */
    private static final int TRANSITIONS_TO_SWITCH = 3;
    /**
     * Saved-state key for the feed, so a recreated view can show it without a new request.
     */
    private static final String EXTRA_FEEDS = "extra_feeds";
    private ViewSwitcher mViewSwitcher;
    private int mTransitionsCount = 0;
    private EditText startInput;
    private EditText endInput;
    /**
     * Holds START_FIELD or END_FIELD for the last input clicked, so the offline dialog's cancel
     * path can still tell SearchActivity which field it fills.
     */
    private String mField;
    private FeedPageAdapter mFeedPageAdapter;
    private FeedListAdapter listAdapter;
    /**
     * One list object shared with FeedListAdapter and handed to FeedPageAdapter; it is cleared and
     * refilled rather than replaced, so the list adapter keeps seeing current data.
     */
    private ArrayList<FeedItem> feedItems = new ArrayList<>();
    private Place startPlace;
    private Place endPlace;
    private ViewPager mFeedPager;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler mHandler = new Handler();
    private SpinKitView mFeedLoader;
    /**
     * Current step of the guided tour, from 0 to 5, advanced when each prompt finishes hiding.
     */
    private int showCaseIndex = 0;
    private View mStartInputLayout;
    private View mEndInputLayout;
    private View mDriveEndInputLayout;
    private AppCompatButton mSearchButton;
    private View mDriveSearchButton;
    private View mBusSearchButton;
    /**
     * Decides what the search button does; the bus and drive mode buttons in onClick set it.
     */
    private SearchStates mCurrentSearchState = SearchStates.BUS_SEARCH;
    private View mSeparator;
    private ImageView mSwap;
    /**
     * Moves the pager one page forward and wraps after the last page. With 4 items, page 3 gives
     * 3+1 >= 4, so it goes back to 0; page 1 goes to 2. With no items the check also holds, so it
     * asks for page 0.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            int position = mFeedPager.getCurrentItem();
            if (position + 1 >= feedItems.size()) {
                position = 0;
            } else {
                position++;
            }
            mFeedPager.setCurrentItem(position);

            // Reposting itself keeps the loop alive until removeCallbacks stops it.
            mHandler.postDelayed(this, 5000);
        }
    };
    private Handler mConnectionStatusHandler = new Handler();
    private View mConnectionStatusView;
    private TextView mConnectionStatusInfo;
    private ImageView mConnectionStatusImage;
    /**
     * Polls once a second while the network is down. When it is up, it shows the restored message
     * and icon, stops reposting itself, and loads the feed a second later.
     */
    private Runnable mConnectionStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.instance().isNetworkActive()) {
                // The text and image views are only touched while the fragment is added to its
                // activity.
                if (isAdded() && !isDetached()) {
                    mConnectionStatusInfo.setText(getString(R.string.network_connection_restored));
                    mConnectionStatusImage.setImageResource(R.drawable.ic_mood_black);
                }

                // The one-second delay keeps the restored message on screen before loadFeeds hides
                // the status view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFeeds();
                    }
                }, 1000);
            } else {
                // Still offline: check again in one second.
                mConnectionStatusHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the view is not attached here; the fragment's container attaches it.
        return inflater.inflate(R.layout.fragment_search, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Finds every view the fragment drives, puts the saved places back into the inputs, wires
        // all listeners to this fragment, and then sets up the feed. The pager adapter must exist
        // before setupFeedListView, which empties and fills it.
        super.onViewCreated(view, savedInstanceState);
        mConnectionStatusView = view.findViewById(R.id.connection_status);
        mConnectionStatusInfo = (TextView) view.findViewById(R.id.connection_status_info);
        mConnectionStatusImage = (ImageView) view.findViewById(R.id.connection_status_image);
        mDriveSearchButton = view.findViewById(R.id.drive_search_button);
        mBusSearchButton = view.findViewById(R.id.bus_search_button);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        mFeedPager = (ViewPager) view.findViewById(R.id.feed_pager);
        startInput = (EditText) view.findViewById(R.id.start_input);
        endInput = (EditText) view.findViewById(R.id.end_input);
        mFeedLoader = (SpinKitView) view.findViewById(R.id.feed_loader);
        mStartInputLayout = view.findViewById(R.id.start_input_layout);
        mEndInputLayout = view.findViewById(R.id.end_input_layout);
        mDriveEndInputLayout = view.findViewById(R.id.drive_end_input_layout);
        mSeparator = view.findViewById(R.id.separator);
        mSwap = (ImageView) view.findViewById(R.id.swap);
        KenBurnsView img1 = (KenBurnsView) view.findViewById(R.id.img1);
        KenBurnsView img2 = (KenBurnsView) view.findViewById(R.id.img2);
        mSearchButton = (AppCompatButton) view.findViewById(R.id.search_button);


        // The driver destination field works only as a click target; onClick sends it to
        // DriveFindActivity or to the course dialog.
        mDriveEndInputLayout.findViewById(R.id.drive_end_input).setOnClickListener(this);

        // Restored this early so the input texts can be filled at once; onViewStateRestored reads
        // the same keys again later.
        if (savedInstanceState != null) {
            startPlace = savedInstanceState.getParcelable(START_FIELD);
            endPlace = savedInstanceState.getParcelable(END_FIELD);
        }

        if (startPlace != null) {
            startInput.setText(startPlace.getName());
        }

        if (endPlace != null) {
            endInput.setText(endPlace.getName());
        }

        startInput.setOnClickListener(this);
        endInput.setOnClickListener(this);
        mDriveSearchButton.setOnClickListener(this);
        mBusSearchButton.setOnClickListener(this);
        img1.setTransitionListener(this);
        img2.setTransitionListener(this);
        mSwap.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        // The pages are this fragment's children, so they go and come back with its view.
        //noinspection ConstantConditions
        mFeedPageAdapter = new FeedPageAdapter(getChildFragmentManager());
        mFeedPager.setAdapter(mFeedPageAdapter);
        setupFeedListView(view, savedInstanceState);
    }

    /**
     * Starts the tour at step 0 unless the "searchFragment" flag shows it was already completed;
     * step 4 sets that flag.
     */
    public void startShowCase() {
        showCaseIndex = 0;
        if (!SettingsHelper.isShowCase("searchFragment")) {
            showCase(mStartInputLayout, getString(R.string.tuto_1_title), getString(R.string.tuto_1_content));
        }
    }

    /**
     * Shows one prompt on a target view. When the prompt finishes hiding, showCaseIndex picks the
     * next step and showCase runs again, so the steps chain one after another.
     */
    private void showCase(View view, String title, String description) {
        //noinspection ConstantConditions
        new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(view)
                .setBackgroundColour(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setPrimaryText(title)
                .setSecondaryText(description)
                .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                    @Override
                    public void onHidePrompt(MotionEvent event, boolean tappedTarget) {
                    }

                    @Override
                    public void onHidePromptComplete() {

                        // Step 0 switches to bus mode so the end input is visible before the next
                        // prompt points at it.
                        if (showCaseIndex == 0) {
                            showCaseIndex++;
                            mBusSearchButton.performClick();
                            showCase(mEndInputLayout, getString(R.string.tuto_2_title),
                                    getString(R.string.tuto_2_content));
                        } else if (showCaseIndex == 1) {
                            showCaseIndex++;
                            showCase(mSearchButton, getString(R.string.tuto_3_title),
                                    getString(R.string.tuto_3_content));
                        } else if (showCaseIndex == 2) {
                            // The drive prompt is shown, then the drive mode button is clicked, so
                            // the driver destination field is visible for step 3.
                            showCase(mDriveSearchButton, getString(R.string.tuto_4_title),
                                    getString(R.string.tuto_4_content));
                            showCaseIndex++;
                            mDriveSearchButton.performClick();
                        } else if (showCaseIndex == 3) {
                            showCase(mDriveEndInputLayout, getString(R.string.tuto_5_title),
                                    getString(R.string.tuto_5_content));
                            showCaseIndex++;
                        } else if (showCaseIndex == 4) {
                            showCase(mSearchButton, getString(R.string.tuto_6_title),
                                    getString(R.string.tuto_6_content));
                            showCaseIndex++;
                            // Saving the flag here means a later startShowCase shows nothing, even
                            // if this last prompt is never dismissed.
                            SettingsHelper.setShowCase("searchFragment", true);
                        } else if (showCaseIndex == 5) {
                            // After the last prompt hides, the screen returns to bus mode and the
                            // tour index resets.
                            mBusSearchButton.performClick();
                            showCaseIndex = 0;
                        }
                    }
                }).show();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The pager's auto-advance and the network poll end with the view they drive.
        mHandler.removeCallbacks(mRunnable);
        mConnectionStatusHandler.removeCallbacks(mConnectionStatusRunnable);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both places and the whole feed go into the state, so a recreated view needs no new
        // request.
        outState.putParcelable(START_FIELD, startPlace);
        outState.putParcelable(END_FIELD, endPlace);
        outState.putParcelableArrayList(EXTRA_FEEDS, feedItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so the adapters already exist when the saved feed is put back
        // into them.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            startPlace = savedInstanceState.getParcelable(START_FIELD);
            endPlace = savedInstanceState.getParcelable(END_FIELD);
            // Refilled in place, as the adapters were handed this list before the state came
            // back, and shown again.
            feedItems.clear();
            feedItems.addAll(savedInstanceState.<FeedItem>getParcelableArrayList(EXTRA_FEEDS));
            mFeedPageAdapter.addItems(feedItems);
            listAdapter.notifyDataSetChanged();
        }

        if (App.instance().isNetworkActive()) {
            mConnectionStatusView.setVisibility(View.GONE);
            // Setting the adapter again makes the pager rebuild its pages from the adapter's
            // current items while online.
            mFeedPager.setAdapter(mFeedPageAdapter);
        }
        App.debug(LOG_TAG, "View restored");
    }

    /**
     * Follows one of three paths. With saved state, it shows the feed and starts auto-advance;
     * when online, it fetches the feed; when offline, it shows the waiting status and starts the
     * one-second poll.
     */
    private void setupFeedListView(View view, Bundle savedState) {
        App.debug(LOG_TAG, "Here we go");
        ListView listView = (ListView) view.findViewById(R.id.list);
        listAdapter = new FeedListAdapter(getActivity(), feedItems);
        listView.setAdapter(listAdapter);
        // The pager adapter is emptied before any path fills it.
        mFeedPageAdapter.clearItems();

        if (savedState != null) {
            mFeedLoader.setVisibility(View.GONE);
            App.debug(LOG_TAG, "Feed items size " + feedItems.size());
            mFeedPageAdapter.addItems(feedItems);
            // Removing before posting leaves a single auto-advance loop, whichever path started
            // it.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
            listAdapter.notifyDataSetChanged();
        } else if (App.instance().isNetworkActive()) {
            mConnectionStatusView.setVisibility(View.GONE);
            loadFeeds();
        } else {
            mFeedLoader.setVisibility(View.GONE);
            mConnectionStatusView.setVisibility(View.VISIBLE);
            mConnectionStatusInfo.setText(getString(R.string.waiting_for_network));
            mConnectionStatusHandler.postDelayed(mConnectionStatusRunnable, 1000);
        }
    }

    /**
     * Shows the loader, hides the status view and sends one request tagged "LoadFeeds". Its reply
     * comes back to onResponseCompleted or onResponseFailed on this fragment.
     */
    private void loadFeeds() {
        mFeedLoader.setVisibility(View.VISIBLE);
        mConnectionStatusView.setVisibility(View.GONE);
        NetRequest netRequest = new NetRequest(getContext());
        String URL_FEED = "http://api.example/api/get_feeds";
        netRequest.setTag("LoadFeeds");
        // The address goes through App.getUrl before the request uses it.
        netRequest.setRequestUrl(App.getUrl(URL_FEED));
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used by both SearchActivity launches. The returned field name picks
        // the input and place that receive the result, and any other name changes nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.hasExtra(SearchActivity.EXTRA_FIELD)) {
            String field = data.getStringExtra(SearchActivity.EXTRA_FIELD);
            Place place = data.getParcelableExtra(SearchActivity.EXTRA_FIELD_CONTENT);
            if (field.equals(START_FIELD)) {
                startInput.setText(place.getName());
                startPlace = place;
            } else if (field.equals(END_FIELD)) {
                endInput.setText(place.getName());
                endPlace = place;
            }

        }
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // Transitions from both images add to one count. Ends 1 and 2 do nothing, end 3 switches
        // the image and resets the count to 0.
        mTransitionsCount++;
        if (mTransitionsCount == TRANSITIONS_TO_SWITCH) {
            mViewSwitcher.showNext();
            mTransitionsCount = 0;
        }
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server Response >> Feeds >> " + response.toString());
        // Parsing goes to an AsyncTask so the JSON walk runs off the main thread; its
        // onPostExecute applies the result.
        new FeedParserTask().execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // A failure is logged and the loader goes.
        App.error(LOG_TAG, error.toString() + " | " + responseText);
        // The loader is hidden but the status view stays as it was, so nothing on screen prompts a
        // retry.
        mFeedLoader.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.swap) {
            // The texts and the places they show are swapped together.
            String start = startInput.getText().toString();
            String end = endInput.getText().toString();
            endInput.setText(start);
            startInput.setText(end);
            Place place = startPlace;
            startPlace = endPlace;
            endPlace = place;
        } else if (id == R.id.start_input || id == R.id.end_input) {
            // The field is kept in mField because the offline dialog may open SearchActivity
            // later.
            if (id == R.id.start_input) {
                mField = START_FIELD;
            } else {
                mField = END_FIELD;
            }
            // Without a network, a USSD dialog is offered in place of the place search.
            if (App.instance().isNetworkActive()) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra(SearchActivity.EXTRA_FIELD, mField);
                startActivityForResult(intent, 1);
            } else {
                showUSSDDialog();
            }
        } else if (id == R.id.search_button) {
            handleSearchStopButton(v);
        } else if (id == R.id.bus_search_button) {
            // Bus mode colours the search button with the primary colour and shows the start and
            // end inputs, the separator and the swap icon; the driver field is hidden.
            mSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            mBusSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            mDriveSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorLightGray));
            mSearchButton.setText(getString(R.string.search_itinerary));
            mStartInputLayout.setVisibility(View.VISIBLE);
            mEndInputLayout.setVisibility(View.VISIBLE);
            mSeparator.setVisibility(View.VISIBLE);
            mSwap.setVisibility(View.VISIBLE);
            mDriveEndInputLayout.setVisibility(View.GONE);
            mCurrentSearchState = SearchStates.BUS_SEARCH;
        } else if (id == R.id.drive_search_button) {
            // Drive mode mirrors bus mode: accent colour, driver label, only the driver
            // destination field shown.
            mSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            mDriveSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            mBusSearchButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorLightGray));
            mSearchButton.setText(getString(R.string.show_driver));
            mStartInputLayout.setVisibility(View.GONE);
            mEndInputLayout.setVisibility(View.GONE);
            mSeparator.setVisibility(View.GONE);
            mSwap.setVisibility(View.GONE);
            mDriveEndInputLayout.setVisibility(View.VISIBLE);
            mCurrentSearchState = SearchStates.DRIVE_SEARCH;
        } else if (id == R.id.drive_end_input) {
            // The driver destination opens only when course mode is on; otherwise an info dialog
            // explains the feature.
            if (SettingsHelper.isCourseModeEnabled()) {
                Intent intent = new Intent(getActivity(), DriveFindActivity.class);
                startActivity(intent);
            } else {
                showCourseFeatureDialog();
            }
        }
    }

    /**
     * Back and outside taps cannot close this dialog. OK dials the USSD code; Cancel still opens
     * SearchActivity for the field in mField.
     */
    private void showUSSDDialog() {
        // With autoDismiss off, the buttons do not close the dialog by themselves: their callbacks
        // dismiss it.
        new MaterialDialog.Builder(getActivity())
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .autoDismiss(false)
                .title(R.string.info)
                .content(R.string.ussd_choice)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        callUssd();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        intent.putExtra(SearchActivity.EXTRA_FIELD, mField);
                        startActivityForResult(intent, 1);
                    }
                })
                .show();
    }

    private void callUssd() {
        // The stored USSD code is turned into a callable Uri. ACTION_CALL places the call
        // directly, which Android allows only with the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, Utils.ussdToCallableUri(SettingsHelper.getUssdUrl()));
        startActivity(intent);
    }

    private void handleSearchStopButton(View view) {
        // In drive mode the button opens DriversActivity when course mode is on. In bus mode it
        // checks the places before opening the map.
        if (mCurrentSearchState.equals(SearchStates.DRIVE_SEARCH)) {
            if (SettingsHelper.isCourseModeEnabled()) {
                Intent intent = new Intent(getActivity(), DriversActivity.class);
                startActivity(intent);
            } else {
                showCourseFeatureDialog();
            }
        } else {
            // The intent carries both places before any check; it is started only when the checks
            // pass.
            Intent intent = new Intent(getActivity(), MapActivity.class);
            intent.putExtra(MapActivity.EXTRA_START_PLACE, startPlace);
            intent.putExtra(MapActivity.EXTRA_END_PLACE, endPlace);
            // Both places are needed. When both ids are empty, the coordinates are compared;
            // otherwise the ids are compared. Example: ids "12" and "12" show the match error,
            // while "12" and "" differ and open the map.
            if (startPlace != null && endPlace != null) {
                if (startPlace.getId().isEmpty() && endPlace.getId().isEmpty()) {
                    Position startPosition = startPlace.getPosition();
                    Position endPosition = endPlace.getPosition();
                    // The coordinates are compared with exact double equality, so only identical
                    // positions count as the same place.
                    if (startPosition.getLatitude() == endPosition.getLatitude() &&
                            startPosition.getLongitude() == endPosition.getLongitude()) {
                        Snackbar.make(view, getString(R.string.start_end_match_error), Snackbar.LENGTH_SHORT).show();
                    } else {
                        startActivity(intent);
                    }
                } else {
                    if (startPlace.getId().equals(endPlace.getId())) {
                        Snackbar.make(view, getString(R.string.start_end_match_error), Snackbar.LENGTH_SHORT).show();
                    } else {
                        startActivity(intent);
                    }
                }
            } else {
                Snackbar.make(view, getString(R.string.departure_destination_empty_error), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void showCourseFeatureDialog() {
        // A single OK button closes this dialog; autoDismiss is off and back or outside taps are
        // disabled.
        new MaterialDialog.Builder(getContext())
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.info)
                .content(R.string.course_mode_feature)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The two behaviours of the search button, switched by the mode buttons.
     */
    private enum SearchStates {
        DRIVE_SEARCH, BUS_SEARCH
    }

    /**
     * Turns the response's "feeds" array into FeedItems in the background. Every entry must have
     * id, name, status, profilePic and timeStamp; image and url may be JSON null.
     */
    private class FeedParserTask extends AsyncTask<JsonObject, Void, ArrayList<FeedItem>> {
        @Override
        protected ArrayList<FeedItem> doInBackground(JsonObject... params) {
            JsonArray feedArray = params[0].get("feeds").getAsJsonArray();
            ArrayList<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < feedArray.size(); i++) {
                JsonObject feedObj = (JsonObject) feedArray.get(i);
                FeedItem item = new FeedItem();
                item.setId(feedObj.get("id").getAsInt());
                item.setName(feedObj.get("name").getAsString());
                item.setImage(feedObj.get("image").isJsonNull() ? null :
                        feedObj.get("image").getAsString());
                item.setStatus(feedObj.get("status").getAsString());
                item.setProfilePic(feedObj.get("profilePic").getAsString());
                item.setTimeStamp(feedObj.get("timeStamp").getAsString());
                item.setUrl(feedObj.get("url").isJsonNull() ? null :
                        feedObj.get("url").getAsString());
                items.add(item);
            }


            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<FeedItem> items) {
            super.onPostExecute(items);
            // Clearing and adding keeps the same list object the list adapter holds; replacing the
            // field would leave that adapter showing stale data.
            feedItems.clear();
            feedItems.addAll(items);
            mFeedLoader.setVisibility(View.GONE);
            mFeedPageAdapter.addItems(feedItems);
            // Starts the pager's auto-advance only after the pages exist, once.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
            listAdapter.notifyDataSetChanged();
        }
    }
}
