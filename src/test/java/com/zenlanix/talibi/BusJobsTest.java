/*
 * Drives the bus screens in Robolectric against the server field of JobTestBase. J20 hosts
 * LineFragment in a bare AppCompatActivity and types into its search field, J21 starts
 * BusLineActivity for one stop, and J22 starts BusActivity for one line. Each test waits until the
 * list adapter reaches an expected count, idles so the rows are laid out, then reads or taps rows
 * through the small view helpers below. The screens pass data to each other only through the
 * intent extras extra_bus, extra_place and extra_no_result, which the assertions read from the
 * started or returned intents. Stopping the server near the end of J21 and J22 checks each
 * screen's failure state.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlanix.talibi.activities.BusActivity;
import com.zenlanix.talibi.activities.BusLineActivity;
import com.zenlanix.talibi.fragments.LineFragment;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.BusPass;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** J20 bus and stops tab, J21 bus stop and J22 bus line, through their screens. */
public class BusJobsTest extends JobTestBase {

    /**
     * Builds a stop with the given id and name. The description and position are fixed, so only
     * the id and name tell two stops apart in the assertions.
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
     * Reads the text of the view with the given id inside the row at position. findViewByPosition
     * only finds rows that are laid out, so callers idle first. A row that isn't laid out, or a
     * view that isn't a TextView, makes this throw.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /**
     * Reads the solid colour of a row's circle. The cast requires the circle's background to be a
     * GradientDrawable, and getDefaultColor takes the colour for the default state.
     */
    private static int circleColour(RecyclerView list, int position) {
        View circle = list.getLayoutManager().findViewByPosition(position).findViewById(R.id.circle);
        return ((android.graphics.drawable.GradientDrawable) circle.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void J20_searchLinesOrStopsAndOpenThem() {
        // A bare host activity is enough because the fragment is added with commitNow, so its
        // views exist before the next lines look them up.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LineFragment()).commitNow();
        EditText field = host.findViewById(R.id.search_line_edit);
        RecyclerView list = host.findViewById(R.id.recyclerView);

        // Searching "7" gives one line, operated by Tata. Tapping it must start BusActivity with
        // the line and with extra_no_result set to "yes", the flag that J22 shows makes
        // BusActivity open a stop instead of returning it.
        field.setText("7");
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Tata", rowText(list, 0, R.id.type));
        tap(list, 0, false);
        Intent line = shadowOf(host).getNextStartedActivity();
        assertEquals(BusActivity.class.getName(), line.getComponent().getClassName());
        assertEquals("yes", line.getStringExtra("extra_no_result"));
        assertEquals("7", ((Bus) line.getParcelableExtra("extra_bus")).getName());

        // Each line keeps its own colour; the word "bus" is searched like any other.
        field.setText("colobane");
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        idle();
        assertEquals(0xFF1E88E5, circleColour(list, 0));
        assertEquals(0xFF43A047, circleColour(list, 1));
        field.setText("bus");
        // No line matches "bus", so the no-result view shows.
        waitFor(() -> host.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);

        // Switching to the stop radio clears the field, so the next search starts from an empty
        // query in stop mode.
        host.findViewById(R.id.stop_radio).performClick();
        assertEquals("", field.getText().toString());
        field.setText("sandaga");
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        idle();
        // A stop row opens BusLineActivity with the tapped Place, and Sandaga is id 2 in the
        // server's data.
        tap(list, 0, false);
        Intent stop = shadowOf(host).getNextStartedActivity();
        assertEquals(BusLineActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("2", ((Place) stop.getParcelableExtra("extra_place")).getId());

        field.setText("zzz");
        waitFor(() -> host.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);

        // The clear icon empties the field and the list.
        long now = SystemClock.uptimeMillis();
        // x lands one pixel inside the right padding, where the clear icon sits, and y is at half
        // height. A DOWN and an UP at the same point make one tap on that spot.
        float x = field.getWidth() - field.getPaddingRight() - 1, y = field.getHeight() / 2f;
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.no_result).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Wi-Fi only: nothing is searched while mobile data is on, then the search runs on Wi-Fi.
        SettingsHelper.setUseOnlyWifiEnabled(true);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Registers this manager for the default data subscription, so a lookup for that
        // subscription gets this shadow and sees the data flag set below.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        // While data is on, "sandaga" must not be searched. Once data is off, "colo" is searched,
        // and the opened stop being id 3 shows that the list holds the colo result.
        field.setText("sandaga");
        shadowOf(phone).setDataEnabled(false);
        field.setText("colo");
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        idle();
        tap(list, 0, false);
        assertEquals("3", ((Place) shadowOf(host).getNextStartedActivity().getParcelableExtra("extra_place")).getId());
    }

    @Test
    public void J21_stopShowsItsLinesWithNextPassesAndReloadsForAnotherStop() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusLineActivity.class).putExtra("extra_place", stop("3", "Colobane"));
        BusLineActivity activity = Robolectric.buildActivity(BusLineActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("Colobane", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle();
        assertEquals("23", rowText(list, 1, R.id.bus_line_name));
        ViewGroup passes = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.bus_line_passes);
        assertEquals(2, passes.getChildCount());

        tap(list, 0, false);
        Intent line = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bus bus = line.getParcelableExtra("extra_bus");
        assertEquals("1", bus.getName());
        assertEquals("Parcelles Assainies", bus.getPasses().get(0).getDirectionName());

        // A stop picked on the line replaces this one.
        shadowOf(activity).receiveResult(line, Activity.RESULT_OK, new Intent().putExtra("extra_place", stop("4", "HLM")));
        assertEquals("HLM", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Without the network: the code's message, and the loader goes.
        server.stop();
        shadowOf(activity).receiveResult(line, Activity.RESULT_OK, new Intent().putExtra("extra_place", stop("3", "Colobane")));
        waitFor(() -> "The server could not answer. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    /**
     * Builds a Bus from an API-style JSON object, with the operator nested with its own id and
     * name.
     */
    private static Bus line(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return Bus.fromJson(object);
    }

    @Test
    public void J22_lineStopsReturnTheTappedStopOrOpenIt() {
        Bus seven = line("{\"id\":2,\"name\":\"7\",\"color_bg\":\"E53935\",\"operator\":{\"id\":2,\"name\":\"Tata\"}}");
        ArrayList<BusPass> passes = new ArrayList<>();
        BusPass pass = new BusPass();
        pass.setDirectionName("Yoff");
        pass.setWaitTime("4 min");
        passes.add(pass);
        seven.setPasses(passes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusActivity.class).putExtra("extra_bus", seven);
        BusActivity activity = Robolectric.buildActivity(BusActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        idle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.passes)).getAdapter().getItemCount());
        assertEquals("Fann", rowText(list, 1, R.id.name));
        // Without extra_no_result, tapping a stop returns it as RESULT_OK with the Place in
        // extra_place; Fann is id 13.
        tap(list, 1, false);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("13", ((Place) shadowOf(activity).getResultIntent().getParcelableExtra("extra_place")).getId());

        // From the tab, the stop opens instead; a line without passes shows none.
        Bus eight = line("{\"id\":4,\"name\":\"8\",\"color_bg\":\"FB8C00\",\"operator\":{\"id\":2,\"name\":\"Tata\"}}");
        Intent fromTab = new Intent(RuntimeEnvironment.getApplication(), BusActivity.class).putExtra("extra_bus", eight).putExtra("extra_no_result", "yes");
        BusActivity tab = Robolectric.buildActivity(BusActivity.class, fromTab).setup().get();
        RecyclerView stops = tab.findViewById(R.id.recyclerView);
        waitFor(() -> stops.getAdapter().getItemCount() == 5);
        idle();
        assertEquals(View.GONE, tab.findViewById(R.id.passes).getVisibility());
        tap(stops, 2, false);
        Intent opened = shadowOf(tab).getNextStartedActivity();
        assertEquals(BusLineActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Liberté 6", ((Place) opened.getParcelableExtra("extra_place")).getName());

        // The server can't be reached: the line's message.
        server.stop();
        // The line-7 intent is reused after the server stops, so loading the stops fails and the
        // error view shows.
        BusActivity offline = Robolectric.buildActivity(BusActivity.class, intent).setup().get();
        waitFor(() -> offline.findViewById(R.id.error).getVisibility() == View.VISIBLE);
    }
}
