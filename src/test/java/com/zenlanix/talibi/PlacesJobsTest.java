/*
 * Drives the search screen and the closest stop screen as a user would, through JobTestBase's
 * looper, tap and deliverFix helpers, and checks the rows each screen shows and the place it hands
 * back. The search helper builds the screen, waits for its default list, lets the delayed tutorial
 * prompt pass, then may submit a query. The rows and titles helpers read the adapter's live items,
 * so each waitFor sees the list as it changes. Within one test, settings switches and history rows
 * written by earlier picks carry over to the screens opened after them. DeviceGeocoder replaces
 * Geocoder only where @Config names it, answering every lookup with the list the test last
 * assigned.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlanix.talibi.activities.ClosestStopActivity;
import com.zenlanix.talibi.activities.SearchActivity;
import com.zenlanix.talibi.adapters.SearchPlaceAdapter;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.PlaceHistory;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.SearchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J15 place search, J16 closest stop and J23 location, through their screens. */
public class PlacesJobsTest extends JobTestBase {

    /** The screen as SearchFragment opens it; a query is submitted as the SearchView does. */
    private static SearchActivity search(String query) {
        // The EXTRA_FIELD value comes back unchanged in the result intent, which J15 checks as
        // "start_field".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchActivity.EXTRA_FIELD, "start_field");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // The default list has loaded once the adapter holds two rows or more; the query is only
        // sent after that.
        waitFor(() -> rows(controller.get()).size() >= 2);
        // the tutorial prompt comes half a second after the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // newIntent hands ACTION_SEARCH with SearchManager.QUERY to the running activity; a null
        // query leaves the default list in place.
        if (query != null) controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return controller.get();
    }

    /**
     * The adapter's own list is read each time, so a poll after a rebuild sees the new rows.
     */
    private static ArrayList<SearchItem> rows(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return ((SearchPlaceAdapter) list.getAdapter()).getItems();
    }

    /**
     * Each title is followed by "|", so rows titled A and B give "A|B|", and one assert checks
     * count, order and text together.
     */
    private static String titles(SearchActivity activity) {
        StringBuilder text = new StringBuilder();
        for (SearchItem item : rows(activity)) text.append(item.getTitle()).append('|');
        return text.toString();
    }

    @Test
    public void J15_searchReturnsThePickedStopAndKeepsItInHistory() {
        // Five rows: the "Results for" header row and four places.
        SearchActivity activity = search("route de");
        waitFor(() -> rows(activity).size() == 5);
        assertEquals("Results for \"route de\" |Mermoz|Ouakam|Yoff|Guédiawaye|", titles(activity));

        // With the history switched off, the picked place is not kept.
        SettingsHelper.setHistoryEnabled(false);
        // Two rows: the header and the single match, so position 1 is the place.
        SearchActivity medina = search("Médina");
        waitFor(() -> rows(medina).size() == 2);
        tap(medina.findViewById(R.id.recyclerView), 1, false);
        waitFor(medina::isFinishing);
        // The place id comes back even though the history is off.
        assertEquals("14", ((Place) shadowOf(medina).getResultIntent().getParcelableExtra(SearchActivity.EXTRA_FIELD_CONTENT)).getId());
        // The next pick is the first one kept, which is why it becomes history row 1 below.
        SettingsHelper.setHistoryEnabled(true);

        SearchActivity colobane = search("colo");
        waitFor(() -> rows(colobane).size() == 2);
        tap(colobane.findViewById(R.id.recyclerView), 1, false);
        waitFor(colobane::isFinishing);
        Intent result = shadowOf(colobane).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(colobane).getResultCode());
        assertEquals("start_field", result.getStringExtra(SearchActivity.EXTRA_FIELD));
        Place place = result.getParcelableExtra(SearchActivity.EXTRA_FIELD_CONTENT);
        assertEquals("3", place.getId());
        assertEquals(-17.4476, place.getPosition().getLongitude(), 0);
        // The history write can land after the screen finishes, hence the wait before reading row
        // 1.
        waitFor(() -> PlaceHistory.findByClause("id=?", new String[] {"1"}) != null);
        // Row 1 is Colobane, not Médina, which shows that the pick made with history off was not
        // stored.
        assertEquals("Colobane", PlaceHistory.findByClause("id=?", new String[] {"1"}).getPlace().getName());

        // The typed text is sent whole, "&" included.
        SearchActivity none = search("colo & zzz");
        // A single row means no place matched; the header carries the whole query, "&" included.
        waitFor(() -> rows(none).size() == 1);
        assertEquals("Results for \"colo & zzz\" no result|", titles(none));

        // A search sent before the tutorial prompt's row is laid out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchActivity.EXTRA_FIELD, "start_field");
        // Built by hand rather than through search, so the query below is sent without the 600 ms
        // pause first.
        ActivityController<SearchActivity> quick = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        waitFor(() -> rows(quick.get()).size() >= 2);
        quick.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "colo"));
        // The prompt's delay runs out after the query, and the list must still settle on the
        // header and one match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> rows(quick.get()).size() == 2);
    }

    @Test
    public void J15_defaultListShowsAddressesHistoryAndNearBy() {
        // The address gets an empty Position, which the screen treats as having no position yet.
        com.zenlanix.talibi.models.Address home = new com.zenlanix.talibi.models.Address();
        home.setId(1);
        home.setUserId(App.instance().getStoredUser().getId());
        home.setTitle("Home");
        home.setType("main");
        home.setPosition(new Position());
        home.save();
        // History row 1 is filled in by hand with a place carrying id, name, description and
        // coordinates.
        PlaceHistory history = new PlaceHistory();
        history.setId(1);
        history.setUserId(App.instance().getStoredUser().getId());
        Place sandaga = new Place();
        sandaga.setId("2");
        sandaga.setName("Sandaga");
        sandaga.setDescription("Plateau");
        sandaga.setPosition(new Position(14.6719, -17.4361));
        history.setPlace(sandaga);
        history.save();

        SearchActivity activity = search(null);
        // The five titles are two section rows and one saved row under each.
        waitFor(() -> rows(activity).size() == 5);
        assertEquals("My addresses|Near by|Home|History|Sandaga|", titles(activity));

        // An address whose position is not set yet is refused with the code's message.
        tap(activity.findViewById(R.id.recyclerView), 2, false);
        assertEquals("This address has no position yet.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A history row is returned as it was saved.
        tap(activity.findViewById(R.id.recyclerView), 4, false);
        assertEquals("2", ((Place) shadowOf(activity).getResultIntent().getParcelableExtra(SearchActivity.EXTRA_FIELD_CONTENT)).getId());

        // "Near by" opens the closest stop screen; the picked place is in the history now.
        SearchActivity again = search(null);
        // Six rows now: picking Sandaga above stored a second history row.
        waitFor(() -> rows(again).size() == 6);
        // Row 1 is "Near by".
        tap(again.findViewById(R.id.recyclerView), 1, false);
        assertEquals(ClosestStopActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Typing then clearing rebuilds the list; the history limit counts the two stored rows only.
        SettingsHelper.setHistoryOptions(2);
        // Any typed text leaves the default list; the empty string brings it back.
        again.onQueryTextChange("x");
        again.onQueryTextChange("");
        waitFor(() -> rows(again).size() == 6);
        again.onQueryTextChange("colo");
        waitFor(() -> rows(again).size() == 2);
        tap(again.findViewById(R.id.recyclerView), 1, false);
        waitFor(() -> PlaceHistory.findByClause("id=?", new String[] {"3"}) != null);
        // Row 1 is still Sandaga after the third pick, so no earlier row was overwritten.
        assertEquals("Sandaga", PlaceHistory.findByClause("id=?", new String[] {"1"}).getPlace().getName());

        // Location fixes refresh "near by" and add no row, also across a rotation.
        ActivityController<SearchActivity> turning = Robolectric.buildActivity(SearchActivity.class).setup();
        // Seven rows: two sections, Home, and three history rows.
        waitFor(() -> rows(turning.get()).size() == 7);
        deliverFix(turning.get(), 14.7030, -17.4440);
        turning.recreate();
        // The fix and the rotation must leave the count at seven; the titles show all three
        // history rows in place.
        waitFor(() -> rows(turning.get()).size() == 7);
        assertEquals("My addresses|Near by|Home|History|Sandaga|Sandaga|Colobane|", titles(turning.get()));
    }

    /**
     * Each child of the map fragment's view is one marker; its text's first line is the stop name.
     */
    private static ViewGroup markers(ClosestStopActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void J16_closestStopsFromTheFixAndTheChosenOneReturned() throws Exception {
        ActivityController<ClosestStopActivity> controller = Robolectric.buildActivity(ClosestStopActivity.class).setup();
        ClosestStopActivity activity = controller.get();

        // Nothing selected yet: the code's message.
        activity.findViewById(R.id.select_stop_button).performClick();
        assertEquals("Select a stop on the map first.", ShadowToast.getTextOfLatestToast());

        // Without the network: the code's message, the loader goes, and the next fix asks again.
        server.stop();
        deliverFix(activity, 14.7000, -17.4400);
        waitFor(() -> "The server could not answer. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.loader).getVisibility());
        // The field is reassigned so that JobTestBase's @After stops this server, not the stopped
        // one.
        server = new com.zenlanix.standin.StandInServer(0);
        server.route();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        deliverFix(activity, 14.7030, -17.4440);
        // Five markers come back for this fix, with HLM as the first child.
        waitFor(() -> markers(activity).getChildCount() == 5);
        assertEquals("HLM", ((TextView) markers(activity).getChildAt(0)).getText().toString().split("\n")[0]);
        // The button is enabled once markers are shown, unlike the first press above.
        assertTrue(activity.findViewById(R.id.select_stop_button).isEnabled());

        // A tap on another marker chooses that stop.
        markers(activity).getChildAt(2).performClick();
        assertEquals("Médina", ((EditText) activity.findViewById(R.id.address_title)).getText().toString());
        activity.findViewById(R.id.select_stop_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // This screen returns its place under EXTRA_LOCATION, not EXTRA_FIELD_CONTENT.
        Place place = shadowOf(activity).getResultIntent().getParcelableExtra(SearchActivity.EXTRA_LOCATION);
        assertEquals("Médina", place.getName());
        assertEquals("14", place.getId());
    }

    /** The device's geocoder, answering the addresses that the test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Assigned by the test before each fix; getFromLocation returns it whatever the
         * coordinates and maxResults.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void J23_aFixBecomesAnAddressThroughTheGeocoderAndThePlaceFinder() {
        Address geocoded = new Address(Locale.FRANCE);
        geocoded.setAddressLine(0, "Avenue Cheikh Anta Diop, Dakar");
        DeviceGeocoder.addresses = Collections.singletonList(geocoded);
        ClosestStopActivity activity = Robolectric.buildActivity(ClosestStopActivity.class).setup().get();

        deliverFix(activity, 14.6926, -17.4629);
        // The place finder names the nearest known place.
        waitFor(() -> "Université Cheikh Anta Diop".equals(App.instance().getLastAddress()));
        assertEquals(14.6926, App.instance().getLastPosition().getLatitude(), 0);
        waitFor(() -> markers(activity).getChildCount() == 5);
        // With this fix, Fann is the first marker.
        assertEquals("Fann", ((TextView) markers(activity).getChildAt(0)).getText().toString().split("\n")[0]);

        // No address for the next fix: the reason reaches the screen, the stored address stays.
        DeviceGeocoder.addresses = Collections.emptyList();
        ClosestStopActivity second = Robolectric.buildActivity(ClosestStopActivity.class).setup().get();
        deliverFix(second, 14.7588, -17.4741);
        waitFor(() -> markers(second).getChildCount() == 5);
        // The stored address stays from the first fix while the stored position moves to the
        // second fix.
        assertEquals("Université Cheikh Anta Diop", App.instance().getLastAddress());
        assertEquals(14.7588, App.instance().getLastPosition().getLatitude(), 0);
    }
}
