/*
 * Launches the app under Robolectric against a StandInServer on a free port, lets the main looper
 * run, then prints the toolbar title, each tab's text and the drawer header's three fields. It
 * draws the window into a bitmap and saves it as a PNG. The server is stopped and HttpRequest's
 * connection factory cleared in a finally block, as JobTestBase's @After does.
 */
package com.zenlanix.talibi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenlanix.standin.StandInServer;
import com.zenlanix.talibi.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host here, Robolectric (README: "Run the app"): the stand-in server,
 * the app's requests routed to it, App and MainActivity launched and settled; prints what the
 * screen shows and writes it to target/screen.png. Not one of the tests: the test run leaves it
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port.
        StandInServer server = new StandInServer(0);
        server.route();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A hundred rounds of 100 ms advance the looper ten seconds, with a short real sleep
            // between rounds.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Title: " + toolbar.getTitle());
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("Tab: " + tabs.getTabAt(i).getText());
            View header = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0);
            System.out.println("Drawer header: " + ((TextView) header.findViewById(R.id.account_name)).getText()
                    + " | " + ((TextView) header.findViewById(R.id.account_switch)).getText()
                    + " | " + ((TextView) header.findViewById(R.id.current_city)).getText());

            View screen = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the process's working directory.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            // This runs even if launching or drawing throws, so the server never outlives the run.
            server.stop();
            HttpRequest.setConnectionFactory(null);
        }
    }
}
