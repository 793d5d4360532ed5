/*
 * Robolectric tests of the map screen, audio navigation and route history. MapActivity is built
 * from start and end places in its extras, asks the server for itineraries, shows their distance,
 * duration and rides, and lets the user move between itineraries. A search can be saved to
 * RouteHistory, which HistoryActivity lists, reopens and deletes. Go hands the chosen Itinerary to
 * NavigationService. The service follows the mock position, posting notification 1 and speaking
 * through TextToSpeech. The tests read results back from view text, dialogs, the notification
 * manager's shadow and the last text-to-speech instance.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.talibi.activities.HistoryActivity;
import com.zenlanix.talibi.activities.MapActivity;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Itinerary;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.RouteHistory;
import com.zenlanix.talibi.services.NavigationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;

/** J17 itinerary, J18 audio navigation and J19 history, through their screens and service. */
public class ItineraryJobsTest extends JobTestBase {

    /**
     * Only the id and name vary; every stop sits at the same Dakar position, which is what a stop
     * with a non-empty id gets.
     */
    private static Place stop(String id, String name) {
        Place place = new Place();
        place.setId(id);
        place.setName(name);
        place.setDescription("Dakar");
        place.setPosition(new Position(14.7, -17.45));
        return place;
    }

    /**
     * The extras use the same keys that MainActivity puts on the intent when a search starts.
     */
    private static MapActivity map(Place start, Place end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("extra_start_place", start).putExtra("extra_end_place", end);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The tests count the children of the map fragment's root view.
     */
    private static ViewGroup markers(MapActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void J17_itinerariesOfTheRouteShownAndSwitchedAndKeptInHistory() {
        MapActivity activity = map(stop("2", "Sandaga"), stop("6", "Liberté 6"));
        // An empty duration means no answer has come yet.
        waitFor(() -> !text(activity, R.id.duration).isEmpty());
        // Direct on line 23: Sandaga, Colobane, Liberté 6.
        assertEquals("6.6 km", text(activity, R.id.distance));
        assertEquals("22 min", text(activity, R.id.duration));
        RecyclerView list = activity.findViewById(R.id.list);
        // The first itinerary has one item in its list of rides, a single direct ride.
        assertEquals(1, list.getAdapter().getItemCount());
        waitFor(() -> markers(activity).getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.go_button).getVisibility());

        // The next itinerary changes at a stop: two rides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chevron_right).getVisibility());
        // chevron_right moves to the next itinerary, whose list holds two rides.
        activity.findViewById(R.id.chevron_right).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chevron_left).getVisibility());

        // The search is kept in the route history with its itineraries.
        ArrayList<RouteHistory> saved = new ArrayList<>();
        // RouteHistory.load answers through a callback; idle() lets it run before the list is
        // read.
        RouteHistory.load(saved::addAll);
        idle();
        assertEquals(1, saved.size());
        assertEquals("Liberté 6", saved.get(0).getEndPlace().getName());
        assertTrue(saved.get(0).getItineraries().size() > 1);

        // A position instead of a stop starts from the nearest stop; with the history off it is not kept.
        SettingsHelper.setHistoryEnabled(false);
        // An empty id marks a bare position, which the route starts from the nearest stop.
        Place here = stop("", "Here");
        here.setPosition(new Position(14.6683, -17.4320));
        MapActivity fromHere = map(here, stop("9", "Yoff"));
        waitFor(() -> !text(fromHere, R.id.duration).isEmpty());
        assertEquals("13.2 km", text(fromHere, R.id.distance));
        ArrayList<RouteHistory> after = new ArrayList<>();
        RouteHistory.load(after::addAll);
        idle();
        // With history disabled, the second search is not saved and the count stays at 1.
        assertEquals(1, after.size());

        // Turned while its request was loading: the new screen asks again.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("extra_start_place", stop("2", "Sandaga")).putExtra("extra_end_place", stop("9", "Yoff"));
        // Only create() runs, so the request has started but has not answered when the state is
        // saved.
        ActivityController<MapActivity> loading = Robolectric.buildActivity(MapActivity.class, intent).create();
        Bundle state = new Bundle();
        loading.saveInstanceState(state);
        // The state as it was then, before the request that it left running answers.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // A round trip through a Parcel copies the bundle, so the copy keeps the state from before
        // the answer arrived.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle then = parcel.readBundle(MapActivity.class.getClassLoader());
        parcel.recycle();
        waitFor(() -> !text(loading.get(), R.id.duration).isEmpty());
        // Restored from the copy, which holds no result, the new screen requests again; its
        // distance matches the first screen's.
        MapActivity turned = Robolectric.buildActivity(MapActivity.class, intent).setup(then).get();
        waitFor(() -> !text(turned, R.id.duration).isEmpty());
        assertEquals(text(loading.get(), R.id.distance), text(turned, R.id.distance));
    }

    @Test
    public void J17_noRouteAndOfflineGiveTheirDialogs() {
        MapActivity none = map(stop("7", "Mermoz"), stop("11", "Pikine"));
        // Other dialogs may show first, so the test waits for the one titled Information.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && latestDialog().getTitleView().getText().toString().equals("Information"));
        assertEquals("No itinerary found from Mermoz to Pikine.", latestDialog().getContentView().getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connection error dialog shows at once, without a wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        map(stop("2", "Sandaga"), stop("6", "Liberté 6"));
        assertEquals("Connection error", latestDialog().getTitleView().getText().toString());
    }

    /**
     * Notification 1 is the navigation notification; null means it has been cancelled.
     */
    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Reads the text last spoken by the most recently created TextToSpeech.
     */
    private static String spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        return tts.getLastSpokenText();
    }

    @Test
    public void J18_goAnnouncesEachStopAsThePositionAdvances() throws Exception {
        // Two rides: line 23 from Pikine to Liberté 6, then line 8 to Fann.
        MapActivity activity = map(stop("11", "Pikine"), stop("13", "Fann"));
        waitFor(() -> activity.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.go_button).performClick();
        // Go starts NavigationService with the chosen Itinerary in extra_route; its first ride has
        // 5 legs.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(NavigationService.class.getName(), start.getComponent().getClassName());
        Itinerary itinerary = start.getParcelableExtra("extra_route");
        assertEquals(2, itinerary.getRoutes().size());
        assertEquals(5, itinerary.getRoutes().get(0).getLegs().size());

        // The position is set before the service is created, so its first poll finds it at Pikine.
        server.setMockPosition(14.7550, -17.3900);
        ServiceController<NavigationService> service = Robolectric.buildService(NavigationService.class, start).create().startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> "You are at Pikine. Next stop: Grand Yoff.".equals(notificationText()));
        assertEquals("You are at Pikine. Next stop: Grand Yoff.", spoken());

        // A poll that finds no network is followed by the next one.
        server.stop();
        // A 3 s step lets a poll run while the server is down, and about 300 ms of real time lets
        // that poll's failure come back. A new server is then started so the later polls can
        // succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(5)) idle();
        server = new com.zenlanix.standin.StandInServer(0);
        server.route();

        // Between two stops nothing new is said.
        server.setMockPosition(14.7430, -17.4210);
        // A position between two stops leaves the announcement unchanged; the next position, at
        // Grand Yoff, changes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        server.setMockPosition(14.7317, -17.4527);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> "You are at Grand Yoff. Next stop: Liberté 6.".equals(notificationText()));

        // The change stop ends the first ride; the second ride is announced from there.
        server.setMockPosition(14.7253, -17.4611);
        // Each check moves the clock 1 s, so the polls keep running while the test waits.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "You are at Liberté 6. Next stop: Fann.".equals(notificationText());
        });

        server.setMockPosition(14.6920, -17.4660);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> "You have arrived at your destination.".equals(notificationText()));
        assertEquals("You have arrived at your destination.", spoken());
        // Arriving does not stop the service by itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The notification's stop action ends it.
        service.withIntent(new Intent(RuntimeEnvironment.getApplication(), NavigationService.class).setAction("action_stop")).startCommand(0, 2);
        // action_stop removes the notification and stops the service.
        assertEquals(null, notificationText());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Ended by the system while navigating, it lets its speech engine go.
        service.withIntent(start).startCommand(0, 3);
        // The service is started again with the original intent and then destroyed; destroying it
        // shuts down its speech engine.
        service.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void J19_historyReopensTheRouteWithoutARequestAndLongPressDeletes() {
        // Two searches are saved in order: Sandaga to Liberté 6, then Place de l'Indépendance to
        // Yoff.
        MapActivity first = map(stop("2", "Sandaga"), stop("6", "Liberté 6"));
        waitFor(() -> !text(first, R.id.duration).isEmpty());
        MapActivity second = map(stop("1", "Place de l'Indépendance"), stop("9", "Yoff"));
        waitFor(() -> !text(second, R.id.duration).isEmpty());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The history lists oldest first, so position 1 holds the Yoff search.
        assertEquals("Yoff", ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.history_end_place)).getText().toString());

        // A short tap reopens MapActivity with the saved route.
        tap(list, 1, false);
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), reopen.getComponent().getClassName());
        // The server is stopped first, so the reopened screen can show figures only from the
        // intent, without a request.
        server.stop();
        MapActivity again = Robolectric.buildActivity(MapActivity.class, reopen).setup().get();
        idle();
        assertEquals("13.2 km", text(again, R.id.distance));
        assertFalse(text(again, R.id.duration).isEmpty());

        // A long press on position 0 asks for confirmation; confirming deletes that entry and
        // leaves the Yoff search at position 0.
        tap(list, 0, true);
        MaterialDialog confirm = latestDialog();
        assertEquals("Delete this itinerary from your history?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Yoff", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.history_end_place)).getText().toString());
    }
}
