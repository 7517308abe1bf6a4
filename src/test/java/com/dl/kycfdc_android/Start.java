/*
 * Runs one cold launch end to end and prints what the user would see. With a signed-in user and a
 * device location set, the startup screen is stepped on the main looper until it starts its next
 * activity. That intent builds the main screen. Once fences are drawn and the marker count has
 * settled, the test prints the splash target, each bike marker, each fence, and every visible text
 * of the screen and of any open dialog.
 */
package com.dl.kycfdc_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.dl.kycfdc_android.activity.MainActivity;
import com.dl.kycfdc_android.activity.StartUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The README's start command: the host's part of a launch. A signed-in user (the bike map asks the
 * server with the token) opens the app at a spot near the seeded bikes; the main screen is printed.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        login();
        prefs().setFrist("1");
        locateDevice(38.9140, 121.6147);

        Robolectric.buildActivity(StartUpActivity.class).setup();
        // A one-element array, so that the lambda below can hand the started intent back.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll advances the main looper by a second, so delayed work on the startup
            // screen gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
        // Starts at -1 so that the first poll can never count as settled.
        int[] shown = {-1};
        waitFor(() -> { // fences drawn, and bike markers added (next to the centre pin) and no more coming
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int n = map.getMapScreenMarkers().size(), before = shown[0];
            shown[0] = n;
            // Settled means there is more than one marker and two polls a second apart saw the
            // same count.
            return !map.getPolygons().isEmpty() && n > 1 && n == before;
        });

        System.out.println("splash -> " + next[0].getComponent().getShortClassName());
        for (Marker m : map.getMapScreenMarkers()) {
            // Bike markers carry the object tag "bick" and the bike's code as their snippet; the
            // icon is printed by its resource entry name.
            if ("bick".equals(m.getObject())) System.out.println("bike " + m.getSnippet() + " "
                    + main.getResources().getResourceEntryName(m.getIcon().getResId()) + " " + m.getPosition());
        }
        for (Polygon p : map.getPolygons()) System.out.println("fence " + p.getPoints());
        printTexts(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each non-empty text; a view that is not shown
     * skips its whole subtree.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
