/*
 * Robolectric tests that drive the home screen through the user's jobs. They cover the first start
 * as an anonymous guest, choosing a city, logging out, the drawer's actions, the about screen, and
 * the search tab both online and offline. Each test builds a fresh MainActivity and acts on its
 * views or on the MaterialDialog it shows. It then moves the paused main looper forward so delayed
 * work runs, and reads back the intents the activity started from its shadow. State passes between
 * activities through App.instance() and SettingsHelper, which a test sets before building the
 * activity that should see it.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlanix.talibi.activities.AboutActivity;
import com.zenlanix.talibi.activities.AccountActivity;
import com.zenlanix.talibi.activities.DriveFindActivity;
import com.zenlanix.talibi.activities.DriversActivity;
import com.zenlanix.talibi.activities.LoginActivity;
import com.zenlanix.talibi.activities.MainActivity;
import com.zenlanix.talibi.activities.MapActivity;
import com.zenlanix.talibi.activities.SearchActivity;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J1 start, J2 city, J8 log out, J12 drawer actions, J13 about and J14 the search tab. */
public class HomeJobsTest extends JobTestBase {

    /**
     * setup() runs the activity through create, start and resume. Each call gives a new instance,
     * so settings changed before the call take effect on that instance.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every posted task that falls
     * due. For example, 500 ms covers the drawer's close before the item's action runs.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Header view 0 of the NavigationView holds the account name, the current city and the account
     * switch.
     */
    private static View header(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    /**
     * The id must name a TextView in the header, or the cast throws.
     */
    private static String headerText(MainActivity activity, int id) {
        return ((TextView) header(activity).findViewById(id)).getText().toString();
    }

    /** A tap on a drawer item; what it starts comes once the drawer has closed. */
    private static Intent drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // The item's action waits for the drawer to close, so nothing has started until the looper
        // has moved on.
        later(500);
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and it gives null when nothing started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void J1_startSignsInAnonymouslyAndShowsTheTutorialOnce() {
        // With no tutorial marked as seen, the first start opens the drawer.
        MainActivity activity = main();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Anonymous sign-in answers asynchronously; idle() then lets the header pick up the stored
        // user before it is read.
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        idle();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), App.instance().getStoredUser().getFirebaseId());
        assertEquals("Guest", headerText(activity, R.id.account_name));
        // Without a choice, the city is dakar.
        assertEquals("City: dakar", headerText(activity, R.id.current_city));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Search", tabs.getTabAt(0).getText().toString());
        assertEquals("Bus & stops", tabs.getTabAt(1).getText().toString());

        // Once seen, the tutorial is not shown at start again; "how to" replays it.
        SettingsHelper.setShowCase("mainActivity", true);
        // With both tutorials marked as seen, the next MainActivity starts with the drawer closed.
        SettingsHelper.setShowCase("searchFragment", true);
        MainActivity again = main();
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
        // "How to" clears the searchFragment flag, so that fragment's tutorial plays again.
        drawer(again, R.id.action_how_to);
        assertFalse(SettingsHelper.isShowCase("searchFragment"));
    }

    @Test
    public void J2_chosenCityIsShownAndSentWithEveryRequest() {
        MainActivity activity = main();
        // The city dialog appears after a delay, so the test moves the looper 600 ms before
        // reading it.
        header(activity).findViewById(R.id.city_spinner).performClick();
        later(600);
        MaterialDialog cities = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The index is the dialog's position and differs from the city id. Index 2 gives
        // saint-louis, sent as city_id=3, and index 1 gives thiès, stored with id 2.
        cities.setSelectedIndex(2);
        cities.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("City: saint-louis", headerText(activity, R.id.current_city));
        // App.getUrl appends the current city's id to every request URL.
        assertTrue(App.getUrl("http://api.example/api/get_feeds").endsWith("city_id=3"));

        header(activity).findViewById(R.id.city_spinner).performClick();
        later(600);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        // When opened again, the dialog preselects the current city.
        assertEquals(2, again.getSelectedIndex());
        again.setSelectedIndex(1);
        again.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("City: thiès", headerText(activity, R.id.current_city));
        assertEquals(2, SettingsHelper.getCurrentCity().getId());
    }

    /**
     * Stores a signed-in user with the given provider and marks the app connected. It must run
     * before main() so the header shows that user.
     */
    private static void signedIn(String provider) {
        User user = new User();
        user.setId(1);
        user.setDisplayName("awa diop");
        user.setProvider(provider);
        user.setFirebaseId("fid-awa");
        App.instance().setUser(user);
        App.instance().setConnected(true);
    }

    @Test
    public void J8_logOutReturnsToGuestAndAsksForSignInAgain() {
        // Each provider goes through the same log-out path against a freshly built activity.
        for (String provider : new String[] {"local", "google"}) {
            signedIn(provider);
            MainActivity activity = main();
            assertEquals("awa diop", headerText(activity, R.id.account_name));
            assertEquals("Log out", headerText(activity, R.id.account_switch));
            // While signed in, the account item opens AccountActivity; after log-out it opens
            // LoginActivity instead.
            assertEquals(AccountActivity.class.getName(), drawer(activity, R.id.action_account).getComponent().getClassName());

            header(activity).findViewById(R.id.account_switch).performClick();
            later(500);
            // Log-out completes asynchronously, so the test waits for the header to fall back to
            // Guest.
            waitFor(() -> headerText(activity, R.id.account_name).equals("Guest"));
            assertFalse(App.instance().isConnected());
            assertEquals("Sign in", headerText(activity, R.id.account_switch));
            assertEquals(LoginActivity.class.getName(), drawer(activity, R.id.action_account).getComponent().getClassName());
            // As a guest, the address item starts nothing and shows a "Sign in first." dialog.
            drawer(activity, R.id.action_address);
            assertEquals("Sign in first.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        }
    }

    @Test
    public void J12_drawerActionsStartTheirIntents() {
        MainActivity activity = main();
        // Each drawer() call consumes one started intent, so the checks that follow read only
        // their own item's intent.
        Intent ussd = drawer(activity, R.id.action_ussd_service);
        assertEquals(Intent.ACTION_CALL, ussd.getAction());
        // The USSD code is percent-encoded in the tel URI.
        assertEquals("tel:%23112%233%23", ussd.getDataString());

        Intent share = drawer(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is wrapped in a chooser; EXTRA_INTENT holds the inner send intent.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.zenlanix.talibi"));

        // With checkActivities off, any intent starts, so rate opens the market URI.
        assertEquals("market://details?id=com.zenlanix.talibi", drawer(activity, R.id.action_rate).getDataString());
        // Without a store app, the store's web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only intents that have a ResolveInfo can start. Only the web
        // URL is registered here, so the market intent cannot start and the activity falls back to
        // the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.zenlanix.talibi"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        assertEquals(web.getDataString(), drawer(activity, R.id.action_rate).getDataString());
        // Turned off again, so the later drawer intents start without registered handlers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        assertTrue(drawer(activity, R.id.action_contact_facebook).getDataString().startsWith("https://www.facebook.com/"));
        assertTrue(drawer(activity, R.id.action_contact_google).getDataString().startsWith("https://plus.google.com/"));
        // The mail action is also a chooser; the address list is read from the wrapped intent.
        Intent mail = ((Intent) drawer(activity, R.id.action_contact_mail).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("contact@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(AboutActivity.class.getName(), drawer(activity, R.id.action_about).getComponent().getClassName());

        // Invite offers Facebook and Google.
        drawer(activity, R.id.action_invite);
        // The invite dialog's custom view carries one button for Google and one for Facebook.
        MaterialDialog invite = (MaterialDialog) ShadowDialog.getLatestDialog();
        invite.getCustomView().findViewById(R.id.google_invite).performClick();
        // The Google invite is started for a result, so it is read with
        // getNextStartedActivityForResult and not getNextStartedActivity.
        Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", google.getAction());
        assertEquals("Invite your friends", google.getCharSequenceExtra("title").toString());
        // The dialog is opened again for each option, so every check works on a fresh dialog.
        drawer(activity, R.id.action_invite);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.facebook_invite).performClick();
        // The Facebook invite starts a plain activity that carries the app link URL as an extra.
        assertEquals("https://talibi.example/invite", shadowOf(activity).getNextStartedActivity().getStringExtra("app_link_url"));
        // Cancelled, the invite frees the orientation again.
        drawer(activity, R.id.action_invite);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the dialog's positive button, the activity's requested orientation is back to
        // unspecified.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void J13_aboutShowsTheAppAndItsVersion() {
        // AboutActivity is built on its own and needs no state from MainActivity.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Talibi", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    /**
     * Only the id and name vary; every place sits at the same Dakar position with the same
     * description.
     */
    private static Place place(String id, String name) {
        Place place = new Place();
        place.setId(id);
        place.setName(name);
        place.setDescription("Dakar");
        place.setPosition(new Position(14.7, -17.45));
        return place;
    }

    /** The place search answers as SearchActivity does. */
    private static void pick(MainActivity activity, int field, Place place) {
        // Tapping a field starts SearchActivity for a result. The answer echoes the request's
        // field_extra, which tells the activity which field to fill with the returned place.
        activity.findViewById(field).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        String which = search.intent.getStringExtra("field_extra");
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("field_extra", which).putExtra("field_content_extra", place));
    }

    private static String snackbar(MainActivity activity) {
        // idle() lets the snackbar show before its text view is looked up by the design library's
        // id.
        idle();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void J14_searchTabPlacesSwapSearchFeedAndDriveMode() {
        // With the tutorial marked as seen, the drawer stays closed and the search tab is
        // reachable.
        SettingsHelper.setShowCase("mainActivity", true);
        MainActivity activity = main();
        activity.findViewById(R.id.search_button).performClick();
        // Searching with both fields empty only shows a snackbar.
        assertEquals("Choose a departure and a destination.", snackbar(activity));

        pick(activity, R.id.start_input, place("2", "Sandaga"));
        pick(activity, R.id.end_input, place("6", "Liberté 6"));
        assertEquals("Sandaga", ((TextView) activity.findViewById(R.id.start_input)).getText().toString());
        // Swap exchanges the two places: the start becomes Liberté 6 (id 6) and the end Sandaga
        // (id 2), as the map intent's extras confirm.
        activity.findViewById(R.id.swap).performClick();
        assertEquals("Liberté 6", ((TextView) activity.findViewById(R.id.start_input)).getText().toString());
        activity.findViewById(R.id.search_button).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("6", ((Place) map.getParcelableExtra("extra_start_place")).getId());
        assertEquals("2", ((Place) map.getParcelableExtra("extra_end_place")).getId());

        // After the swap the end is still Sandaga (id 2). Picking Sandaga as the start gives both
        // fields id 2, which triggers the same-place snackbar.
        pick(activity, R.id.start_input, place("2", "Sandaga"));
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("Departure and destination are the same place.", snackbar(activity));

        // The news feed, in the pager and the list.
        android.support.v4.view.ViewPager feed = activity.findViewById(R.id.feed_pager);
        // The feed answers asynchronously; both the pager and the list show the same 3 items.
        waitFor(() -> feed.getAdapter().getCount() == 3);
        assertEquals(3, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        // Turned, the screen shows the same feed again, without asking for it.
        ActivityController<MainActivity> turning = Robolectric.buildActivity(MainActivity.class).setup();
        // A second activity loads its feed before the server is stopped. Its recreated instance
        // can then show 3 items only from its saved state, not from a new request.
        waitFor(() -> ((android.support.v4.view.ViewPager) turning.get().findViewById(R.id.feed_pager)).getAdapter().getCount() == 3);
        server.stop();
        turning.recreate();
        assertEquals(3, ((android.support.v4.view.ViewPager) turning.get().findViewById(R.id.feed_pager)).getAdapter().getCount());
        assertEquals(3, ((ListView) turning.get().findViewById(R.id.list)).getAdapter().getCount());

        // Drive mode.
        activity.findViewById(R.id.drive_search_button).performClick();
        // The label is compared in upper case, so the letter case of the shown text does not
        // matter.
        assertEquals("SHOW DRIVERS", ((TextView) activity.findViewById(R.id.search_button)).getText().toString().toUpperCase());
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(DriversActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // In drive mode, the end field opens DriveFindActivity instead of the place search.
        activity.findViewById(R.id.drive_end_input).performClick();
        assertEquals(DriveFindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void J14_offlineShowsTheBannerAndOffersUssd() {
        SettingsHelper.setShowCase("mainActivity", true);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity starts offline and shows the connection banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = main();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_status).getVisibility());
        assertEquals("Waiting for the network…", ((TextView) activity.findViewById(R.id.connection_status_info)).getText().toString());
        // While offline, tapping a place field offers the USSD service instead of opening the
        // search.
        activity.findViewById(R.id.start_input).performClick();
        MaterialDialog ussd = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("No network: look up your bus through the USSD service?", ussd.getContentView().getText().toString());
        ussd.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(ussd.isShowing());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The USSD code is percent-encoded in the tel URI.
        assertEquals("tel:*105%23", call.getDataString());

        // Cancel opens the place search for the tapped field instead.
        activity.findViewById(R.id.end_input).performClick();
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the offer and opens SearchActivity for the field that was
        // tapped.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(offer.isShowing());
        org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        // The answer echoes the request's field_extra, so the end field is the one that gets
        // filled.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("field_extra", search.intent.getStringExtra("field_extra")).putExtra("field_content_extra", place("6", "Liberté 6")));
        assertEquals("Liberté 6", ((TextView) activity.findViewById(R.id.end_input)).getText().toString());
    }
}
