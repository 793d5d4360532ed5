/*
 * Drives the driver list, a driver's profile and the favourites screen through Robolectric. Each
 * test checks what the screen shows and what it writes to the server, the Firebase database or the
 * local database. driver() is the shared fixture, also used by CourseJobsTest; it builds a Driver
 * from JSON text whose token and phone number derive from its arguments. pull() and touch()
 * produce the gestures the screens react to. Records saved locally before a screen is built are
 * what that screen reads when it is created.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.zenlanix.standin.StandInServer;
import com.zenlanix.talibi.activities.DriverProfileActivity;
import com.zenlanix.talibi.activities.DriversActivity;
import com.zenlanix.talibi.activities.FavoriteDriverActivity;
import com.zenlanix.talibi.helpers.database.DataBaseLoader;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.FavoriteDriver;
import com.zenlanix.talibi.models.Review;
import com.zenlanix.talibi.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** J24 drivers, J25 driver profile and J26 favourite drivers, through their screens. */
public class DriversJobsTest extends JobTestBase {

    /**
     * name and firebaseId go into the JSON text unescaped, so they must hold no quote or
     * backslash; id 101 with drv-moussa gives token-drv-moussa and +221770000101.
     */
    static Driver driver(int id, String name, String firebaseId) {
        return Driver.fromJson(JsonParser.parseString("{\"id\":" + id + ",\"display_name\":\"" + name + "\",\"email\":null,"
                + "\"firebase_id\":\"" + firebaseId + "\",\"device_token\":\"token-" + firebaseId + "\",\"phone_number\":\"+221770000" + id + "\","
                + "\"address\":\"Médina\",\"note\":4.5,\"position\":{\"latitude\":14.684,\"longitude\":-17.446},"
                + "\"vehicle\":{\"brand\":\"toyota\",\"model\":\"corolla\",\"air_conditioned\":true}}").getAsJsonObject());
    }

    private static String rowName(RecyclerView list, int position) {
        // The row must be laid out, which is why callers idle first; findViewByPosition returns
        // null for rows that are not laid out.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.display_name)).getText().toString();
    }

    /** A finger pulls the list down (from the top) or up (from the bottom). */
    private static void pull(View layout, boolean down) {
        // Advances the looper first so that work the screen has already posted runs before the
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        long now = SystemClock.uptimeMillis();
        // A downward pull runs from y 100 to 400 and an upward one from 400 to 100, both at x 100.
        float from = down ? 100 : 400, to = down ? 400 : 100;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void J24_driversPageByPageAndOpenOne() throws Exception {
        DriversActivity activity = Robolectric.buildActivity(DriversActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page holds three drivers.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        idle();
        assertEquals("Aminata Diallo", rowName(list, 0));

        // Scrolled to its end, the list pulled further up loads the next page, also when an
        // earlier pull found no network.
        list.scrollBy(0, 1000);
        // With the server stopped, the first upward pull fails; the wait only needs the refresh
        // indicator to stop.
        server.stop();
        SwipyRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        pull(layout, false);
        waitFor(() -> !layout.isRefreshing());
        // A new server replaces the stopped one, and the next pull must still load the next page,
        // bringing the list to four rows.
        server = new StandInServer(0);
        server.route();
        pull(layout, false);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        list.scrollBy(0, -1000);
        pull(activity.findViewById(R.id.swipeRefreshLayout), true);
        // Pulling down from the top reloads from the first page, back to three rows.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        idle();
        // The tapped row is expected to be driver 101, with its vehicle passed in the parcel.
        tap(list, 1, false);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriverProfileActivity.class.getName(), profile.getComponent().getClassName());
        Driver driver = profile.getParcelableExtra(DriverProfileActivity.EXTRA_DRIVER);
        assertEquals(101, driver.getId());
        assertEquals("corolla", driver.getVehicle().getModel());
    }

    private static DriverProfileActivity profile(Driver driver) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverProfileActivity.class).putExtra(DriverProfileActivity.EXTRA_DRIVER, driver);
        return Robolectric.buildActivity(DriverProfileActivity.class, intent).setup().get();
    }

    /**
     * Taps the view at x, vertically centred, as a down and an up 10 ms apart.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void J25_profileWithLiveReviewsReportsAndFavourite() {
        Review earlier = new Review();
        earlier.setDriverId(101);
        earlier.setUsername("Awa");
        earlier.setRate(5);
        earlier.setContent("Very kind");
        earlier.setDate("2026-12-01 10:00:00");
        // Saved before the screen opens, this review is the single item the profile loads at
        // first.
        earlier.save();

        DriverProfileActivity activity = profile(driver(101, "moussa ndiaye", "drv-moussa"));
        assertEquals("corolla", ((TextView) activity.findViewById(R.id.vehicle_model)).getText().toString());
        assertEquals("Yes", ((TextView) activity.findViewById(R.id.vehicle_air_conditioned)).getText().toString());
        RecyclerView reviews = activity.findViewById(R.id.recyclerView);
        waitFor(() -> reviews.getAdapter().getItemCount() == 1);
        assertEquals("1 votes", ((TextView) activity.findViewById(R.id.num_votes)).getText().toString());

        // The user rates 2 stars and posts a review, which arrives live.
        RatingBar stars = activity.findViewById(R.id.ratingBar);
        // A touch at 35% of the bar's width; with the earlier rating of 5, the expected note is (5
        // + 2) / 2 = 3.5.
        touch(stars, stars.getWidth() * 0.35f);
        MaterialDialog review = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) review.getCustomView().findViewById(R.id.content)).setText("Late but polite");
        review.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> reviews.getAdapter().getItemCount() == 2);
        assertEquals("2 votes", ((TextView) activity.findViewById(R.id.num_votes)).getText().toString());
        // String.format follows the default locale, so the expected text uses the same decimal
        // separator as the screen.
        assertEquals(String.format("%.1f", 3.5f), ((TextView) activity.findViewById(R.id.note)).getText().toString());

        // A report needs its text.
        activity.findViewById(R.id.signal_button).performClick();
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText reportText = report.getCustomView().findViewById(R.id.report_text);
        // Confirming an empty report only sets a field error; the read below finds a single
        // report.
        report.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("This field is required", String.valueOf(reportText.getError()));
        reportText.setText("Drove too fast");
        report.getActionButton(DialogAction.POSITIVE).performClick();
        ArrayList<Object> reports = new ArrayList<>();
        // Reads once the reports stored under the driver's id and collects the content of each.
        App.instance().getDataBase().child("behavior_reports").child("101").addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                for (com.google.firebase.database.DataSnapshot child : snapshot.getChildren()) reports.add(((Map<?, ?>) child.getValue()).get("content"));
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        idle();
        assertEquals("[Drove too fast]", reports.toString());

        // A guest can't bookmark; a signed-in user can, on and off, and a new visit shows it.
        activity.findViewById(R.id.favorite_button).performClick();
        // The stored user has no id yet, which the screen treats as a guest.
        assertEquals("Sign in first.", ShadowToast.getTextOfLatestToast());
        User user = App.instance().getStoredUser();
        user.setId(1);
        App.instance().setUser(user);
        TextView favourite = activity.findViewById(R.id.favorite_text);
        activity.findViewById(R.id.favorite_button).performClick();
        waitFor(() -> favourite.getText().toString().equals("Remove from favourites"));
        // The favourite is also written to the local database, found again by driver id.
        waitFor(() -> FavoriteDriver.findByClause("driver_id=?", new String[] {"101"}) != null);
        // A fresh profile for the same driver reads the favourite back and offers removal.
        DriverProfileActivity again = profile(driver(101, "moussa ndiaye", "drv-moussa"));
        waitFor(() -> ((TextView) again.findViewById(R.id.favorite_text)).getText().toString().equals("Remove from favourites"));
        again.findViewById(R.id.favorite_button).performClick();
        waitFor(() -> ((TextView) again.findViewById(R.id.favorite_text)).getText().toString().equals("Add to favourites"));
        // Removal deletes the local row.
        assertEquals(null, FavoriteDriver.findByClause("driver_id=?", new String[] {"101"}));

        // Without the network: the code's message, and the screen is free again.
        server.stop();
        again.findViewById(R.id.favorite_button).performClick();
        waitFor(() -> "Your favourites could not be updated.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void J26_favouritesComeFromTheLocalDatabase() {
        // Two favourites are saved locally, each with an id equal to its driver id, before the
        // screen's loader reads them.
        for (int id : new int[] {102, 104}) {
            FavoriteDriver favourite = new FavoriteDriver();
            favourite.setId(id);
            favourite.setDriverId(id);
            favourite.setDriver(driver(id, "driver " + id, "drv-" + id));
            favourite.save();
        }
        FavoriteDriverActivity activity = Robolectric.buildActivity(FavoriteDriverActivity.class).setup().get();
        assertEquals("Favourite drivers", activity.getTitle().toString());
        // Loader id 1 is the one the screen registers; loadInBackground runs it on the test thread
        // so its result can be inspected directly.
        DataBaseLoader<FavoriteDriver> loader = (DataBaseLoader<FavoriteDriver>) (Object) activity.getSupportLoaderManager().getLoader(1);
        ArrayList<FavoriteDriver> favourites = loader.loadInBackground();
        assertEquals(2, favourites.size());
        // Index 1 holds driver 104, and each stored driver keeps its vehicle.
        assertEquals("driver 104", favourites.get(1).getDriver().getDisplayName());
        assertTrue(favourites.get(0).getDriver().getVehicle().isAirConditioned());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle();
        // The row capitalises the display name, so driver 104 shows as Driver 104.
        assertEquals("Driver 104", rowName(list, 1));
    }
}
