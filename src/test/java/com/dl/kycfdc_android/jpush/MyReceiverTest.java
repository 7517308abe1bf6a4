/*
 * Robolectric tests of the JPush broadcast handling. A received notification must turn
 * MainActivity's gift icon red, whether it arrives before the map screen exists or while it is
 * shown. An opened notification must start PushActivity with the alert text.
 */
package com.dl.kycfdc_android.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.activity.CouponActivity;
import com.dl.kycfdc_android.activity.MainActivity;
import com.dl.kycfdc_android.activity.PushActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class MyReceiverTest extends AppTestBase {

    /** No map screen has been shown in this run: earlier tests leave the gift view and flag behind. */
    @Before
    public void noMapScreenYet() throws Exception {
        // Both fields are static, hence set with a null target; imageGift goes back to null and
        // isImageGift to false.
        for (String name : new String[]{"imageGift", "isImageGift"}) {
            Field f = MainActivity.PlaceholderFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("imageGift") ? null : Boolean.FALSE);
        }
    }

    private static void push(String action) {
        // Broadcasts the JPush action with an alert extra, then idles the main looper so the
        // receiver's work is done before the caller checks.
        app().sendBroadcast(new Intent("cn.jpush.android.intent." + action).putExtra("cn.jpush.android.ALERT", "您有一张新的骑行券"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int gift(MainActivity main) {
        // The resource id the gift view's background was created from, read through its
        // Robolectric shadow.
        return shadowOf(main.findViewById(R.id.image_gift).getBackground()).getCreatedFromResId();
    }

    @Test
    public void alertTurnsTheGiftRedWhenTheMapAppearsOrAtOnce() {
        login();
        prefs().setFrist2("1");
        // Pushed before MainActivity exists, so the red icon must come from state the receiver
        // left behind, read when the map appears.
        push("NOTIFICATION_RECEIVED");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.image_gift_red, gift(main));

        // Opening the coupons clears the red mark; a second push while the screen is shown turns
        // it red again at once.
        main.findViewById(R.id.image_gift).performClick();
        assertEquals(CouponActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(R.drawable.image_gift, gift(main));
        push("NOTIFICATION_RECEIVED");
        assertEquals(R.drawable.image_gift_red, gift(main));
    }

    @Test
    public void openedNotificationShowsItsTextInPushActivity() {
        push("NOTIFICATION_OPENED");
        Intent opened = nextStarted();
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
        PushActivity page = Robolectric.buildActivity(PushActivity.class, opened).setup().get();
        assertEquals("您有一张新的骑行券", ((TextView) page.findViewById(R.id.text_push)).getText().toString());
    }
}
