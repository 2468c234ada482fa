/*
 * Drives AdView.onAdClicked with a BannerAdView whose ad info is only a landing JSON, then returns
 * the URL TestSupport saw opened. This checks how each landing_type turns landing_url into the URL
 * that is opened, and that each click sends one report to the server. setUp prepares a single
 * AdView with app code 'key', ad code 'H9' and a main-looper handler, and every click() builds a
 * fresh item against that view.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.admixer.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a house ad's click lands, by landing type, and its click report. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdRulesTest {
    TestSupport support;
    AdView view;

    @Before
    public void setUp() throws Exception {
        support = new TestSupport("{}");
        view = new AdView(support.activity);
        view.setAdConfig(new JSONObject("{'app_code': 'key', 'name': 'admixer'}"));
        view.eventHandler = new Handler(Looper.getMainLooper());
        view.ad_cd = "H9";
    }

    @After
    public void tearDown() {
        support.close();
    }

    String click(String landing) throws Exception {
        BannerAdView item = new BannerAdView(support.activity);
        item.setAdInfo(null, new JSONObject(landing));
        view.onAdClicked(item);
        return support.openedUrl();
    }

    @Test
    public void clickOpensTheLandingOfItsType() throws Exception {
        assertEquals("http://land.example/w", click("{'landing_url': 'land.example/w'}"));
        assertEquals("market://details?id=com.example.app", click("{'landing_url': 'com.example.app', 'landing_type': 'market'}"));
        assertEquals("https://store.example/app", click("{'landing_url': 'https://store.example/app', 'landing_type': 'market'}"));
        assertEquals("tstore://PRODUCT_VIEW/0000123/0", click("{'landing_url': '0000123', 'landing_type': 'tstore'}"));
        assertEquals("tstore://x", click("{'landing_url': 'tstore://x', 'landing_type': 'tstore'}"));
        // Five clicks, five reports; the first carries the app key and the ad code set in setUp.
        support.waitFor(() -> support.server.getRequests().size() == 5);
        assertTrue(support.server.getRequests().get(0).startsWith("/AxClick?ax_key=key&ad_cd=H9&"));
    }

    @Test
    public void clickWithoutLandingOpensAndReportsNothing() throws Exception {
        // A missing or empty landing_url opens nothing.
        assertNull(click("{'landing_type': 'web'}"));
        assertNull(click("{'landing_url': ''}"));
        // The fixed pause gives any stray report time to arrive before checking that none did.
        Thread.sleep(300);
        assertTrue(support.server.getRequests().isEmpty());
    }
}
