package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartUpActivityTest extends AppTestBase {

    @Test
    public void firstLaunchLeadsThroughTheGuideToTheMainScreen() {
        Robolectric.buildActivity(StartUpActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent guide = nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ((ViewPager) guideActivity.findViewById(R.id.viewpager)).setCurrentItem(2);
        guideActivity.findViewById(R.id.button_start).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensTheMapWithTheLoggedOutDrawer() {
        prefs().setFrist("1");
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        startUp.findViewById(R.id.linear_time).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the timer that would open a second screen is cancelled by the skip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(startUp.getApplication()).getNextStartedActivity());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNotNull(mainActivity.findViewById(R.id.map));
        assertNotNull(mainActivity.findViewById(R.id.text_login));
    }
}
