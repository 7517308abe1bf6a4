/*
 * Checks the static content screens. The guide and points pages show their title and load their
 * page under /wc/. The invite screen's share button opens a chooser wrapped around a plain-text
 * share that names the app.
 */
package com.dl.kycfdc_android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dl.kycfdc_android.AppTestBase;
import com.dl.kycfdc_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase {

    @Test
    public void guidePointsAndInviteScreensShowTheirContent() {
        // Each row holds the screen class, its expected title and its page file.
        Object[][] pages = {{UserGuideActivity.class, "用户指南", "userGuide.html"}, {IntegralActivity.class, "我的积分", "integral.html"}};
        for (Object[] page : pages) {
            // Both screens are treated as WebActivity, and their title view and web view are read.
            WebActivity web = (WebActivity) Robolectric.buildActivity((Class<WebActivity>) page[0]).setup().get();
            assertEquals(page[1], ((TextView) web.findViewById(R.id.text_title)).getText().toString());
            assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/wc/" + page[2]));
        }
        FriendActivity friend = Robolectric.buildActivity(FriendActivity.class).setup().get();
        friend.findViewById(R.id.button_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("「" + friend.getString(R.string.app_name) + "」"));
    }
}
