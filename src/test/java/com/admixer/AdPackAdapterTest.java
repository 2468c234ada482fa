/*
 * Drives AdPackAdapter as an app would, against an AdServerStub loaded with the 'rtb' tree. It
 * covers banner, interstitial and half ads, popup button options, load-only mode, click reports,
 * the close-button delay and closing mid-load. Each test starts from a fresh adapter and an AdInfo
 * for key 'app', and init names the adapter 'admixerrtb', so every event ends with that name.
 * Interstitial and half ads appear in a dialog, found through TestSupport.shownDialog and searched
 * by view type. tearDown resets the shared RTBCloseButtonDelay, so no test inherits another's
 * delay.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.admixer.core.APAdPager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RTB ad jobs, through AdPackAdapter as an app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdPackAdapterTest {
    /**
     * Under key 'app' each ad kind has its own reply: two html_code_N pages for the interstitial
     * and one for the half ad. 'band' answers an interstitial request with a band-type reply.
     * 'bad' has no html block and is expected to fail as Packet Error.
     */
    static final String DATA = "{'rtb': {'app': {"
            + "'banner': {'ssp_adnet': 'adpacker', 'width': 320, 'height': 50, 'imp_type': 'band', 'ext_color': '00FF00',"
            + "  'html': {'html_code_1': '<a href=\"http://ad.example/b\">banner</a>'}},"
            + "'interstitial': {'ssp_adnet': 'adpacker', 'width': 640, 'height': 960, 'imp_type': 'frontfull',"
            + "  'html': {'html_code_1': '<a href=\"http://ad.example/p1\">page 1</a>', 'html_code_2': 'page 2'}},"
            + "'half': {'ssp_adnet': 'adpacker', 'width': 300, 'height': 250, 'imp_type': 'half',"
            + "  'html': {'html_code_1': 'half'}}},"
            + "'band': {'interstitial': {'ssp_adnet': 'adpacker', 'width': 320, 'height': 50, 'imp_type': 'band', 'html': {'html_code_1': 'b'}}},"
            + "'bad': {'banner': {'ssp_adnet': 'adpacker', 'width': 320, 'height': 50, 'imp_type': 'band'}}}}";

    TestSupport support;
    AdPackAdapter adapter;
    /**
     * Kept as a field, so a test can set interstitial or half ad types on it before init passes it
     * to the adapter.
     */
    AdInfo adInfo;

    @Before
    public void setUp() throws Exception {
        support = new TestSupport(DATA);
        adapter = new AdPackAdapter();
        adInfo = new AdInfo("app");
    }

    @After
    public void tearDown() {
        adapter.closeAdapter();
        // The loader from getInstance outlives the test, so the 3000 ms delay set by one test must
        // not reach the next.
        ServerConfigLoader.getInstance().RTBCloseButtonDelay = 0;
        support.close();
    }

    void init(String key) throws Exception {
        adapter.initAdapter(support.activity, new JSONObject().put("name", "admixerrtb").put("app_code", key), adInfo);
        adapter.setAdapterListener(support.<BaseAdAdapter.AdAdapterListener>recorder(BaseAdAdapter.AdAdapterListener.class));
    }

    void loadInterstitial() throws Exception {
        init("app");
        assertTrue(adapter.loadInterstitialAd(support.activity, support.adLayout));
        // This returns once the dialog is up; by then the load has already reported onAdReceived.
        support.waitForEvent("onInterstitialAdShown:admixerrtb");
    }

    /**
     * Lists the page WebViews of the shown dialog in layout order, and throws NullPointerException
     * if no dialog is showing.
     */
    static List<WebView> pages() {
        return TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), WebView.class);
    }

    /**
     * Buttons with text come from the popup option, and the empty-text ones are dropped.
     */
    static List<Button> titledButtons() {
        List<Button> buttons = TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), Button.class);
        buttons.removeIf(b -> b.getText().length() == 0);
        return buttons;
    }

    /**
     * The dialog's untitled Button is taken as the next-page control.
     */
    static Button nextButton() {
        List<Button> buttons = TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), Button.class);
        buttons.removeIf(b -> b.getText().length() > 0);
        return buttons.get(0);
    }

    @Test
    public void bannerShowsTheAdPageAndReportsReceived() throws Exception {
        init("app");
        assertTrue(adapter.loadAd(support.activity, support.adLayout));
        support.waitForEvent("onAdReceived:admixerrtb");

        View banner = adapter.getView();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The ext_color '00FF00' gives the banner view an opaque green background.
        assertEquals(Color.GREEN, ((ColorDrawable) banner.getBackground()).getColor());
        WebView page = TestSupport.find(banner, WebView.class).get(0);
        assertTrue(TestSupport.page(page).contains("http://ad.example/b"));
        // The RTB request goes to /view, with ax_key as the first parameter.
        assertTrue(support.server.getRequests().get(0).startsWith("/view?ax_key=app&"));
    }

    @Test
    public void loadsReportTheFailureOfTheServerOrTheNetwork() throws Exception {
        init("none");
        adapter.loadAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceiveAdFailed:admixerrtb,1,No ad for none banner");
        // A failed banner leaves the adapter's view GONE.
        assertEquals(View.GONE, adapter.getView().getVisibility());

        AdPackAdapter bad = new AdPackAdapter();
        // There is no name in this config, yet the expected event below still carries admixerrtb.
        bad.initAdapter(support.activity, new JSONObject().put("app_code", "bad"), adInfo);
        bad.setAdapterListener(support.<BaseAdAdapter.AdAdapterListener>recorder(BaseAdAdapter.AdAdapterListener.class));
        bad.loadAd(support.activity, support.adLayout);
        // A reply without html fails with code 1 and the message Packet Error.
        support.waitForEvent("onAdReceiveAdFailed:admixerrtb,1,Packet Error");
        bad.closeAdapter();

        support.events.clear();
        // With the server stopped, the load fails at the network with code -1, and only that
        // prefix is checked because the message is left free.
        support.server.stop();
        AdPackAdapter offline = new AdPackAdapter();
        offline.initAdapter(support.activity, new JSONObject().put("app_code", "app"), adInfo);
        offline.setAdapterListener(support.<BaseAdAdapter.AdAdapterListener>recorder(BaseAdAdapter.AdAdapterListener.class));
        offline.loadInterstitialAd(support.activity, support.adLayout);
        support.waitFor(() -> support.events.size() > 0);
        assertTrue(support.events.toString(), support.events.get(0).startsWith("onAdReceiveAdFailed:admixerrtb,-1,"));
    }

    @Test
    public void loadsRefuseWithoutAnAppCode() throws Exception {
        // Without an app_code, every load kind returns false.
        adapter.initAdapter(support.activity, new JSONObject().put("name", "admixerrtb"), adInfo);
        assertFalse(adapter.loadAd(support.activity, support.adLayout));
        assertFalse(adapter.loadInterstitialAd(support.activity, support.adLayout));
        assertFalse(adapter.loadHalfAd(support.activity, support.adLayout));
    }

    @Test
    public void interstitialShowsItsPagesWithNextAndCloses() throws Exception {
        loadInterstitial();
        assertEquals(Arrays.asList("onAdReceived:admixerrtb", "onInterstitialAdShown:admixerrtb"), support.events);

        List<WebView> pages = pages();
        // Both pages are built up front, and the second stays INVISIBLE until next is clicked.
        assertEquals(2, pages.size());
        assertTrue(TestSupport.page(pages.get(0)).contains("page 1"));
        assertEquals(View.INVISIBLE, pages.get(1).getVisibility());

        // Next swaps visibility, hiding page 1 and showing page 2.
        nextButton().performClick();
        support.idle();
        assertEquals(View.INVISIBLE, pages.get(0).getVisibility());
        assertEquals(View.VISIBLE, pages.get(1).getVisibility());
        assertTrue(TestSupport.page(pages.get(1)).contains("page 2"));

        // The first ImageButton is the close control, and closing reports onInterstitialAdClosed
        // as the third event.
        TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), ImageButton.class).get(0).performClick();
        support.idle();
        assertNull(TestSupport.shownDialog());
        assertEquals("onInterstitialAdClosed:admixerrtb", support.events.get(2));
    }

    @Test
    public void aBandReplyShowsInTheInterstitialDialog() throws Exception {
        init("band");
        adapter.loadInterstitialAd(support.activity, support.adLayout);
        support.waitForEvent("onInterstitialAdShown:admixerrtb");
        // A band-type reply to an interstitial request still opens the dialog, with its single
        // page.
        assertEquals(1, pages().size());
    }

    @Test
    public void aLoadThatShowsNothingLeavesTheOrientationAlone() throws Exception {
        // Landscape is set first, so the final check shows that neither failed load, interstitial
        // or half, changed the requested orientation.
        support.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        init("none");
        adapter.loadInterstitialAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceiveAdFailed:admixerrtb,1,No ad for none interstitial");
        adapter.closeAdapter();
        adapter.loadHalfAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceiveAdFailed:admixerrtb,1,No ad for none half");
        adapter.closeAdapter();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, support.activity.getRequestedOrientation());
    }

    @Test
    public void popupInterstitialButtonsCarryTheOptionAndClose() throws Exception {
        PopupInterstitialAdOption option = new PopupInterstitialAdOption();
        option.setUseRightButton(true);
        option.setButtonText("Stay", "Quit");
        option.setButtonColor("#FFFFFF", "#000000");
        option.setButtonFrameColor("#123456");
        // The option must be set on adInfo before init; the button texts and frame colour asserted
        // below come from it.
        adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
        loadInterstitial();

        List<Button> buttons = titledButtons();
        assertEquals("Stay", buttons.get(0).getText().toString());
        assertEquals(Color.BLACK, buttons.get(0).getCurrentTextColor());
        assertEquals("Quit", buttons.get(1).getText().toString());
        assertEquals(Color.WHITE, buttons.get(1).getCurrentTextColor());
        // The frame colour is the background of the buttons' grandparent view.
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) ((View) buttons.get(0).getParent().getParent()).getBackground()).getColor());
        // The popup type reaches the server as interstitial_ad_type=popup.
        assertTrue(support.server.getRequests().get(0).contains("interstitial_ad_type=popup"));

        // Quit, the right button, reports onRightClicked before the close event.
        buttons.get(1).performClick();
        support.idle();
        assertNull(TestSupport.shownDialog());
        assertEquals(Arrays.asList("onRightClicked:admixerrtb", "onInterstitialAdClosed:admixerrtb"), support.events.subList(2, 4));
    }

    @Test
    public void halfAdShowsAndClosesWithItsOwnEvents() throws Exception {
        init("app");
        assertTrue(adapter.loadHalfAd(support.activity, support.adLayout));
        support.waitForEvent("onHalfAdShown:admixerrtb");
        assertEquals(1, pages().size());
        // The half ad shows one page and hides the next button.
        assertEquals(View.INVISIBLE, nextButton().getVisibility());

        TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), ImageButton.class).get(0).performClick();
        support.idle();
        assertEquals(Arrays.asList("onAdReceived:admixerrtb", "onHalfAdShown:admixerrtb", "onHalfAdClosed:admixerrtb"), support.events);
    }

    @Test
    public void popupHalfAdLeftButtonReportsAndCloses() throws Exception {
        PopupHalfAdOption option = new PopupHalfAdOption();
        // A null right text leaves only the left button, as the count below expects.
        option.setButtonText("Later", null);
        adInfo.setHalfAdType(AdInfo.HalfAdType.Popup, option);
        init("app");
        adapter.loadHalfAd(support.activity, support.adLayout);
        support.waitForEvent("onHalfAdShown:admixerrtb");

        List<Button> buttons = titledButtons();
        assertEquals(1, buttons.size());
        assertEquals("Later", buttons.get(0).getText().toString());
        buttons.get(0).performClick();
        support.idle();
        // The left button reports onHalfAdLeftClicked and then closes the dialog.
        assertEquals(Arrays.asList("onHalfAdLeftClicked:admixerrtb", "onHalfAdClosed:admixerrtb"), support.events.subList(2, 4));
    }

    @Test
    public void loadOnlyWaitsForShowAndShowsOnce() throws Exception {
        init("app");
        // In load-only mode the interstitial is fetched, but the dialog waits for show().
        adapter.setLoadOnly(true);
        adapter.loadInterstitialAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceived:admixerrtb");
        assertNull(TestSupport.shownDialog());
        assertEquals(1, support.events.size());

        assertTrue(adapter.show());
        // No looper step runs here, so show() is expected to open the dialog at once.
        assertNotNull(TestSupport.shownDialog());
        assertEquals("onInterstitialAdShown:admixerrtb", support.events.get(1));
        assertFalse(adapter.show());
    }

    @Test
    public void linkTapOpensItsUrlAndReportsTheClick() throws Exception {
        loadInterstitial();
        // The tapped link opens its URL and reports onInterstitialAdClicked as the third event.
        TestSupport.tapLink(pages().get(0), "http://ad.example/p1");
        support.idle();
        assertEquals("http://ad.example/p1", support.openedUrl());
        assertEquals("onInterstitialAdClicked:admixerrtb", support.events.get(2));

        // Navigation that no tap started stays in the page and reports nothing.
        WebView page = pages().get(0);
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.example/redirect"));
        // The count stays at three, so the redirect added no event.
        assertEquals(3, support.events.size());
    }

    @Test
    public void closeDelayHidesTheCloseButtonUntilItPasses() throws Exception {
        // The delay is set on the shared loader before the load, so the new dialog picks it up.
        ServerConfigLoader.getInstance().RTBCloseButtonDelay = 3000;
        loadInterstitial();
        ImageButton close = TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), ImageButton.class).get(0);
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Advancing the looper clock by the 3000 ms delay is enough for the close button to become
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void adDataAndRequestTimeAnswerAfterALoad() throws Exception {
        // Before any load there is no ad data.
        assertNull(adapter.getAdData());
        loadInterstitial();
        // getAdData answers with the reply of the last load, here the interstitial whose imp_type
        // is frontfull.
        assertEquals("frontfull", adapter.getAdData().getString("imp_type"));
        // The request time comes back as a string of digits.
        assertTrue(Long.parseLong(adapter.getAdRequestTime()) >= 0);
    }

    @Test
    public void closeAdapterStopsTheShownAdAndALoadInFlight() throws Exception {
        loadInterstitial();
        // closeAdapter dismisses the shown dialog and drops the ad data.
        adapter.closeAdapter();
        support.idle();
        assertNull(TestSupport.shownDialog());
        assertNull(adapter.getAdData());

        support.events.clear();
        adapter.loadAd(support.activity, support.adLayout);
        // When the adapter is closed right after loadAd, its one request may still reach the
        // server, but no listener event may follow.
        adapter.closeAdapter();
        // The sleep lets the background reply arrive and idle runs whatever it posted, so the
        // empty event list proves that nothing was reported.
        Thread.sleep(300);
        support.idle();
        assertTrue(support.events.isEmpty());
        assertEquals(1, support.server.getRequests().size());
    }
}
