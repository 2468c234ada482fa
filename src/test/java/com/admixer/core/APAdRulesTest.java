/*
 * Checks, under Robolectric, the rules the RTB ad classes keep: what an ad request line carries,
 * how popup options are parsed, how the pager scales an ad and how request time is reported. Each
 * test builds an APAdInfo through info(). It then either sends one request through request() and
 * inspects the line the server recorded, or calls APAdInfo, APAdPager and APAdInterstitial
 * directly. setUp gives every test a fresh TestSupport with a banner answer for app key 'key', and
 * tearDown closes it, so recorded requests never carry from one test to the next.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.admixer.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the RTB jobs rest on: the request, the popup options, the pager's scale, the timing. */
@RunWith(RobolectricTestRunner.class)
public class APAdRulesTest {
    TestSupport support;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Only the banner shape has an answer, so only the banner tests get an ad; the
        // interstitial and half requests are checked by their request line alone.
        support = new TestSupport("{'rtb': {'key': {'banner': {'ssp_adnet': 'adpacker', 'width': 320, 'height': 50, 'imp_type': 'band',"
                + " 'html': {'html_code_1': 'b'}}}}}");
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * The shape is a string code; as the request test shows, '1', '2' and '3' come out as banner,
     * interstitial and half. 'key' matches the only app key in the server data.
     */
    APAdInfo info(String shape, boolean banner) {
        APAdInfo info = new APAdInfo();
        info.appCode = "key";
        info.adShape = shape;
        info.isBanner = banner;
        return info;
    }

    /**
     * Returns the first line recorded after this loader starts, not the first of the test, by
     * reading the count beforehand. The 320x50 rect matches the banner size in the server data.
     */
    String request(APAdInfo info) throws InterruptedException {
        int before = support.server.getRequests().size();
        APAdLoader loader = new APAdLoader(context, info);
        loader.setAdRect(new Rect(0, 0, 320, 50));
        loader.startRequest();
        loader.startRequest();
        // The request arrives asynchronously, so the test polls the count instead of reading it at
        // once.
        support.waitFor(() -> support.server.getRequests().size() > before);
        loader.stopRequest();
        return support.server.getRequests().get(before);
    }

    @Test
    public void requestNamesTheShapeTypeAndSizeAndTheNcpiPath() throws Exception {
        APAdInfo banner = info("1", true);
        // With bannerHeight 'fixed' the banner line is expected to carry width=320&height=50.
        banner.bannerHeight = "fixed";
        String url = request(banner);
        assertTrue(url, url.startsWith("/view?ax_key=key&") && url.contains("&ad_shape=banner&") && url.contains("&width=320&height=50&"));

        APAdInfo interstitial = info("2", false);
        interstitial.setInterstitialAdType(APAdInfo.InterstitialAdType.Popup);
        url = request(interstitial);
        // An interstitial sends its type, popup here, and no width at all.
        assertTrue(url, url.contains("&ad_shape=interstitial&") && url.contains("&interstitial_ad_type=popup&") && !url.contains("width="));

        APAdInfo half = info("3", false);
        // The NCPI RTB type moves the request from /view to /view_ex, and a half ad with no type
        // set sends half_ad_type=basic.
        half.rtbType = APAdInfo.RTB_TYPE_NCPI;
        url = request(half);
        assertTrue(url, url.startsWith("/view_ex?") && url.contains("&ad_shape=half&") && url.contains("&half_ad_type=basic&"));
        // Exactly three requests for three request() calls, although each loader's startRequest
        // ran twice: a second start sends nothing more.
        assertEquals(3, support.server.getRequests().size());
    }

    @Test
    public void aBannerLoadsWithoutAnAdRect() throws Exception {
        List<Integer> results = new ArrayList<Integer>();
        APSingleEventListener listener = (eventId, errorCode, tag, param) -> results.add(errorCode);
        // No setAdRect here: the banner must still load, reporting error code 0 once and holding
        // one WebView.
        APAdLoader loader = new APAdLoader(context, info("1", true));
        loader.setSingleEventListener(listener);
        loader.startRequest();
        support.waitFor(() -> results.size() > 0);
        assertEquals(Arrays.asList(0), results);
        assertEquals(1, loader.getWebViewCount());
    }

    @Test
    public void popupOptionParsingKeepsDefaultsAndStopsAtABadValue() throws Exception {
        APAdInfo info = new APAdInfo();
        // A null option keeps the defaults for text and colors.
        info.setInterstitialPopupOption(null);
        assertEquals("광고종료", info.adPopupOption.getLeftbuttonText());
        assertEquals(Color.parseColor("#575757"), info.adPopupOption.getRightButtonColor());

        // Keys that are given replace the defaults.
        info.setInterstitialPopupOption(new JSONObject("{'left_button_text': 'L', 'left_button_color': '#FF0000'}"));
        assertEquals("L", info.adPopupOption.getLeftbuttonText());
        assertEquals(Color.RED, info.adPopupOption.getRightButtonColor());

        // 'x' is not a boolean, so the half option keeps all its defaults: the back-key flag stays
        // false, and the left text stays the default although 'L' was given.
        info.setHalfAdPopupOption(new JSONObject("{'disable_backKey': 'x', 'left_button_text': 'L'}"));
        assertFalse(info.halfAdPopupOption.isDisableBackKey);
        assertEquals("광고종료", info.halfAdPopupOption.getLeftbuttonText());
    }

    @Test
    public void pagerFitsTheAdToTheFrameAndShrinksPopups() {
        APAdInfo info = info("2", false);
        APAdPager pager = new APAdPager(context, new Rect(0, 0, 1080, 1920));
        pager.adLoader = new APAdLoader(context, info);
        pager.goodsWidth = 320;
        pager.goodsHeight = 480;
        // The smaller of the two fits wins: 1080/320 = 3.375 against 1920/480 = 4, so 3.375.
        assertEquals(3.375f, pager.getScaleRatio(APAdLoader.ImpType.FrontFull), 0.001f);
        pager.goodsWidth = 300;
        pager.goodsHeight = 1000;
        // Here 1080/300 = 3.6 against 1920/1000 = 1.92, so height limits the scale to 1.92.
        assertEquals(1.92f, pager.getScaleRatio(APAdLoader.ImpType.FrontFull), 0.001f);
        info.interstitialAdType = APAdInfo.InterstitialAdType.Popup;
        // A popup interstitial is shrunk further, 1.92 x 0.85 = 1.632; the Half type keeps the
        // full 1.92 and a Band is not scaled at all.
        assertEquals(1.632f, pager.getScaleRatio(APAdLoader.ImpType.FrontFull), 0.001f);
        assertEquals(1.92f, pager.getScaleRatio(APAdLoader.ImpType.Half), 0.001f);
        assertEquals(1f, pager.getScaleRatio(APAdLoader.ImpType.Band), 0.001f);
    }

    @Test
    public void requestTimeIsMinusOneWhileInFlight() throws Exception {
        APAdInterstitial interstitial = new APAdInterstitial();
        // With no adInfo the command answers null.
        assertNull(interstitial.sendCommand(APAdInterstitial.AP_CMD_GET_AD_REQUEST_TIME, null, null));
        interstitial.adInfo = new APAdInfo();
        interstitial.adInfo.adRequestStartTime = 1000;
        // A start time with no end time yet reads as "-1" while the request is in flight.
        assertEquals("-1", interstitial.sendCommand(APAdInterstitial.AP_CMD_GET_AD_REQUEST_TIME, null, null));
        interstitial.adInfo.adRequestEndTime = 1350;
        // Once the end is set, the answer is the difference, 1350 - 1000 = 350, as a string.
        assertEquals("350", interstitial.sendCommand(APAdInterstitial.AP_CMD_GET_AD_REQUEST_TIME, null, null));
    }
}
