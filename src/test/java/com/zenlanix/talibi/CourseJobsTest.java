/*
 * Drives the course screens end to end under Robolectric: finding places and a price, waiting for
 * drivers to accept a broadcast request, following the chosen driver and rating the finished
 * course. Requests and notices sent by the app are read back from the server's recorded pushes,
 * either for a topic or for a driver's device token. Drivers' answers are fed in by push(), which
 * hands a built message straight to MessagingService. accepted() copies the first recorded
 * request, so a test can only use it once that request has been sent. The course and course mode
 * kept on App carry state from one screen to the next.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zenlanix.talibi.activities.CourseActivity;
import com.zenlanix.talibi.activities.CourseFindActivity;
import com.zenlanix.talibi.activities.DriveFindActivity;
import com.zenlanix.talibi.activities.DriversActivity;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.services.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J27 find a driver, J28 course request, J29 ongoing course and J30 push messages. */
public class CourseJobsTest extends JobTestBase {

    /**
     * Topic that receives the client's course requests, client cancels and taken notices; the
     * tests read them back from the server by this name.
     */
    private static final String TOPIC = "/topics/course_requests";

    /**
     * Builds a place with a fixed description; courseFind() clears the id and description
     * afterwards when it needs a place shaped like a location fix.
     */
    private static Place place(String name, double latitude, double longitude) {
        Place place = new Place();
        place.setId("");
        place.setName(name);
        place.setDescription("Dakar");
        place.setPosition(new Position(latitude, longitude));
        return place;
    }

    /** The drivers' app hands the push service a message, which gives it to the app's service. */
    private static void push(String action, JsonObject course) {
        // The course travels as JSON text under data, beside the action, and a fresh service is
        // built for each message.
        JsonObject data = new JsonObject();
        data.add("course", course);
        Map<String, String> message = new HashMap<>();
        message.put("action", action);
        message.put("data", data.toString());
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // idle() runs before returning, so the caller can assert on the screen straight away.
        idle();
    }

    /** The course of a request as a driver answers it: its places as sent, with itself, its distance and its wait. */
    private JsonObject accepted(Driver driver) {
        List<JsonObject> requests = server.pushMessages(TOPIC);
        // Only the first recorded request is used, so it must already be on the server; deepCopy
        // keeps the fields added below out of the recorded message, which later assertions still
        // read.
        JsonObject course = requests.get(0).getAsJsonObject("data").getAsJsonObject("course").deepCopy();
        course.add("driver", driver.toJson());
        // 1800 m is what the first driver's marker later shows as 1.8 km.
        course.addProperty("distance", 1800);
        course.addProperty("duration", 420);
        course.addProperty("driver_waiting_time", 120000);
        return course;
    }

    private static ActivityController<CourseFindActivity> courseFind() {
        // The start as DriveFindActivity makes it from a location fix: no id, no description.
        Place start = place("Plateau", 14.6690, -17.4320);
        start.setId(null);
        start.setDescription(null);
        // The price of 2500 is the value J28 expects back in the pushed request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseFindActivity.class)
                .putExtra("extra_start_place", start)
                .putExtra("extra_end_place", place("Ouakam", 14.7236, -17.4897))
                .putExtra("extra_price", 2500L);
        // setup() takes the activity through create, start and resume, so the screen is live when
        // it is returned.
        return Robolectric.buildActivity(CourseFindActivity.class, intent).setup();
    }

    /**
     * The tests read each child of the map fragment's view as one marker: index 0 is the user's
     * position, followed by one marker per accepting driver.
     */
    private static ViewGroup markers(android.support.v4.app.FragmentActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Reads the display name shown on the pager page at this index, as the adapter builds it.
     */
    private static String page(CourseFindActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        android.support.v4.app.Fragment fragment = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        return ((TextView) fragment.getView().findViewById(R.id.display_name)).getText().toString();
    }

    @Test
    @Config(shadows = PlacesJobsTest.DeviceGeocoder.class)
    public void J27_placesAndPriceOpenTheCourseRequest() {
        // The geocoder shadow answers the fix delivered below with this single address; the start
        // field is then expected to read only Médina.
        Address geocoded = new Address(Locale.FRANCE);
        geocoded.setAddressLine(0, "Rue 10, Médina");
        PlacesJobsTest.DeviceGeocoder.addresses = Collections.singletonList(geocoded);
        // Course mode with no course kept: the search screen works.
        App.instance().setCourseMode(true);
        DriveFindActivity activity = Robolectric.buildActivity(DriveFindActivity.class).setup().get();

        // Without both places: the code's message.
        activity.findViewById(R.id.doSearch_button).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        deliverFix(activity, 14.6835, -17.4455);
        EditText start = activity.findViewById(R.id.start_input);
        waitFor(() -> start.getText().toString().equals("Médina"));

        EditText end = activity.findViewById(R.id.end_input);
        long now = SystemClock.uptimeMillis();
        // A touch comes before the typing, as a user's would, so the field is touched before its
        // text changes.
        end.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        end.setText("march");
        // Advances the main looper clock by a second so work that the text change posts with a
        // delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Two suggestions are expected for the typed text; the first one is chosen.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle();
        tap(list, 0, false);
        assertEquals("Marché Sandaga, Dakar, Sénégal", end.getText().toString());

        activity.findViewById(R.id.doSearch_button).performClick();
        MaterialDialog price = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText priceInput = price.getCustomView().findViewById(R.id.price_input);
        // Confirming with an empty price puts an error on the field instead of starting the
        // request.
        price.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Give a price", String.valueOf(priceInput.getError()));
        // The suggested price fills the field with 3500 after some work, hence the wait.
        price.getCustomView().findViewById(R.id.suggest_price_text).performClick();
        waitFor(() -> priceInput.getText().toString().equals("3500"));
        price.getActionButton(DialogAction.POSITIVE).performClick();
        // A valid price starts the request screen with both places and the price as extras.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseFindActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(3500L, request.getLongExtra("extra_price", 0));
        Place destination = request.getParcelableExtra("extra_end_place");
        // The extra carries only the place's name, not the longer field text, and the longitude
        // must match exactly (delta 0).
        assertEquals("Marché Sandaga", destination.getName());
        assertEquals(-17.4370, destination.getPosition().getLongitude(), 0);

        // The course of these places is kept and read back: an ongoing course reopens instead.
        Course ongoing = new Course();
        ongoing.setStartPlace(request.getParcelableExtra("extra_start_place"));
        ongoing.setEndPlace(destination);
        ongoing.setDate(new java.util.Date());
        App.instance().setCourse(ongoing);
        App.instance().setCourseMode(true);
        // The redirect happens during setup, so the started intent is already queued when the
        // activity is returned.
        DriveFindActivity again = Robolectric.buildActivity(DriveFindActivity.class).setup().get();
        assertEquals(CourseActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void J28_eachAcceptingDriverGetsAPageAndAMarker() {
        CourseFindActivity activity = courseFind().get();
        // The request is pushed exactly once to the topic; the wait covers its asynchronous send.
        waitFor(() -> server.pushMessages(TOPIC).size() == 1);
        JsonObject request = server.pushMessages(TOPIC).get(0);
        assertEquals("course_request", request.get("action").getAsString());
        JsonObject course = request.getAsJsonObject("data").getAsJsonObject("course");
        assertEquals(2500, course.get("price").getAsLong());
        // The client in the request is the stored user, matched by its Firebase id.
        assertEquals(App.instance().getStoredUser().getFirebaseId(), course.getAsJsonObject("client").get("firebase_id").getAsString());

        Driver moussa = DriversJobsTest.driver(101, "moussa ndiaye", "drv-moussa");
        Driver fatou = DriversJobsTest.driver(102, "fatou sall", "drv-fatou");
        // Two acceptances are pushed so that page and marker indexes can be told apart.
        push("course_accepted", accepted(moussa));
        push("course_accepted", accepted(fatou));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Three markers: the user's position plus one per accepting driver.
        assertEquals(3, markers(activity).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.waiting).getVisibility());
        // Page titles capitalise each word of the driver's display name.
        assertEquals("Moussa Ndiaye accepted your offer", page(activity, 0));
        assertEquals("Fatou Sall accepted your offer", page(activity, 1));

        // A driver's marker opens that driver's page, and a page shows its driver's marker.
        markers(activity).getChildAt(2).performClick();
        // Marker child 2 belongs to the second driver, so tapping it selects page 1.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // With page 0 selected, the first driver's marker shows its address and the distance on a
        // second line; the other driver's marker keeps a single line.
        assertTrue(((TextView) markers(activity).getChildAt(1)).getText().toString().contains("Médina - 1.8 km"));
        assertFalse(((TextView) markers(activity).getChildAt(2)).getText().toString().contains("\n"));

        // The first driver cancels: its page and marker go, the pickup stays.
        push("course_driver_cancel", accepted(moussa));
        // The cancel toast uses the display name as received, without capitalising it.
        assertEquals("moussa ndiaye cancelled the course", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Fatou Sall accepted your offer", page(activity, 0));
        assertEquals(2, markers(activity).getChildCount());
        // The position marker stays at index 0, so the remaining driver's marker moves to index 1.
        assertTrue(((TextView) markers(activity).getChildAt(0)).getText().toString().startsWith("Your position"));

        activity.findViewById(R.id.drivers_list_button).performClick();
        assertEquals(DriversActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Choosing the remaining driver opens the course with it.
        android.support.v4.app.Fragment chosen = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
        // Contacting from a page starts CourseActivity with a course that holds that page's
        // driver.
        chosen.getView().findViewById(R.id.contact_button).performClick();
        Intent ongoing = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), ongoing.getComponent().getClassName());
        assertEquals("drv-fatou", ((Course) ongoing.getParcelableExtra("extra_course")).getDriver().getFirebaseId());
    }

    @Test
    public void J28_cancellingTellsTheDrivers() {
        // The controller is kept so that the activity can be destroyed later in the test.
        ActivityController<CourseFindActivity> controller = courseFind();
        CourseFindActivity activity = controller.get();
        waitFor(() -> server.pushMessages(TOPIC).size() == 1);
        activity.findViewById(R.id.cancel_button).performClick();
        // Cancelling sends a second push to the same topic.
        waitFor(() -> server.pushMessages(TOPIC).size() == 2);
        assertEquals("course_client_cancel", server.pushMessages(TOPIC).get(1).get("action").getAsString());
        assertTrue(activity.isFinishing());

        // Once the screen is gone, its elapsed time is no longer refreshed.
        controller.destroy();
        TextView elapsed = activity.findViewById(R.id.elapsed_time);
        elapsed.setText("gone");
        // Three seconds of looper time would have refreshed a live elapsed-time view; the planted
        // text surviving shows the refresh stopped on destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("gone", elapsed.getText().toString());
    }

    /**
     * Starts the ongoing-course screen for a fixed course with id 7 and the given driver; the 1800
     * m and 420 s are the offer's values, which the status line must not show.
     */
    private CourseActivity course(Driver driver) {
        Course course = new Course();
        course.setId(7);
        course.setStartPlace(place("Plateau", 14.6690, -17.4320));
        course.setEndPlace(place("Ouakam", 14.7236, -17.4897));
        course.setPrice(2500);
        course.setDistance(1800);
        course.setDuration(420);
        course.setDriver(driver);
        course.setDate(new java.util.Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class).putExtra("extra_course", course);
        return Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
    }

    @Test
    public void J29_ongoingCourseFollowsTheDriverAndEndsWithARating() {
        CourseActivity activity = course(DriversJobsTest.driver(102, "fatou sall", "drv-fatou"));
        assertEquals("Fatou Sall", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
        assertEquals(3, markers(activity).getChildCount());

        // The driver is told the course started; the course is kept for a later start.
        waitFor(() -> server.pushMessages("token-drv-fatou").size() == 1);
        // The started notice goes to the driver's device token, which driver() builds as token-
        // followed by the Firebase id.
        assertEquals("course_started", server.pushMessages("token-drv-fatou").get(0).get("action").getAsString());
        waitFor(() -> server.pushMessages(TOPIC).size() == 1);
        assertEquals("course_taken", server.pushMessages(TOPIC).get(0).get("action").getAsString());
        // The course is kept on App with course mode on, so a later DriveFindActivity forwards to
        // it, as J27 checks.
        assertEquals(2500, App.instance().getCourse().getPrice());
        assertTrue(App.instance().isCourseMode());

        // The ETA comes from the directions between the pickup and the driver, not from the offer.
        TextView status = activity.findViewById(R.id.status);
        // The offer's 420 s and 1800 m would read as 7 min and 1.8 km, so 6 min and 2.9 km can
        // only come from directions.
        waitFor(() -> status.getText().toString().equals("Your driver reaches you in 6 min (2.9 km)"));

        activity.findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // driver() sets the phone number to +221770000 followed by the id, here 102; the dial URI
        // carries the plus sign percent-encoded.
        assertEquals("tel:%2B221770000102", call.getDataString());

        // The driver's app writes its position: it is at the pickup, the arrival is announced.
        App.instance().getDataBase().child("user_metas").child("drv-fatou").setValue(new Position(14.6690, -17.4320));
        idle();
        deliverFix(activity, 14.6691, -17.4321);
        assertTrue(((TextView) markers(activity).getChildAt(0)).getText().toString().contains("à 0 m"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time pass before the spoken text is checked.
        waitFor(() -> "Your driver has arrived".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        // The arrival is announced once, whatever fixes follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        deliverFix(activity, 14.6694, -17.4324);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A single spoken text in total shows the later fix did not trigger another announcement.
        assertEquals(1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());

        // The course completes: the rating goes to the server, then the course is cleared.
        push("course_completed", App.instance().getCourse().toJson());
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        RatingBar stars = rate.getCustomView().findViewById(R.id.ratingBar);
        long now = SystemClock.uptimeMillis();
        // The touch lands two pixels from the right end of the bar.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.getWidth() - 2, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, stars.getWidth() - 2, 5, 0));
        TextView thanks = rate.getCustomView().findViewById(R.id.rating_status);
        waitFor(() -> thanks.getText().toString().equals("Thank you for your rating"));
        // The screen is expected to finish only after the thanks, so the looper is advanced before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(null, App.instance().getCourse());
    }

    @Test
    public void J29_finishWithoutRatingClearsTheCourse() {
        CourseActivity activity = course(DriversJobsTest.driver(104, "aminata diallo", "drv-aminata"));
        // The end button opens a confirmation dialog; confirming finishes the screen and clears
        // the kept course.
        activity.findViewById(R.id.end_course_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, App.instance().getCourse());
    }

    @Test
    public void J30_pushMessagesBecomeLocalBroadcastsAndTokensAreKept() {
        // Local broadcasts for both actions are collected in arrival order.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("course_accepted");
        filter.addAction("course_completed");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        Course course = new Course();
        course.setId(3);
        course.setStartPlace(place("Plateau", 14.669, -17.432));
        course.setEndPlace(place("Yoff", 14.7588, -17.4741));
        course.setDriver(DriversJobsTest.driver(103, "ibrahima fall", "drv-ibrahima"));
        course.setDate(new java.util.Date());
        push("course_accepted", course.toJson());
        push("course_completed", course.toJson());
        // Each push becomes exactly one local broadcast carrying the message's action.
        assertEquals(2, received.size());
        assertEquals("course_completed", received.get(1).getAction());
        // The course comes back as a parcelable extra named course, with its driver intact.
        assertEquals("drv-ibrahima", ((Course) received.get(0).getParcelableExtra("course")).getDriver().getFirebaseId());

        // A fresh service that receives a new token stores it on App.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-42");
        assertEquals("token-42", App.instance().getDeviceToken());
    }
}
