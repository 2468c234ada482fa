/*
 * Drives AdMixerAdapter as an app would, against an AdServerStub fed the DATA tree, and checks
 * that each ad key leads to the right view, listener event or failure. setUp builds a fresh
 * TestSupport, init configures the adapter and records its listener, and each test then loads and
 * pumps the main looper until events arrive. The top-level keys of DATA are the ax_key values the
 * server answers for. The key 'none' has no entry, which gives the no-ad failure with code 1.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.admixer.core.BannerAdView;
import com.admixer.core.RTBAdView;
import com.admixer.core.RichAdView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The house ad jobs, through AdMixerAdapter as an app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdMixerAdapterTest {
    /**
     * In 'image', a general banner sits beside an interstitial whose full_screen_text is shown as
     * a rich ad. 'html' and 'other' differ only in rtb_adnetwork. 'broken' carries only ad_cd and
     * code_type, and 'nohtml' lacks the html block; both are expected to fail as Invalid Protocol.
     * org.json accepts the single quotes.
     */
    static final String DATA = "{'house': {"
            + "'image': {'banner': {'ad_shape': '1', 'ad_cd': 'H1', 'ext_color': '336699', 'code_type': 'general',"
            + "  'ad_url': 'http://img.example/a.png', 'image_mode': 0, 'landing_url': 'http://land.example/a'},"
            + "  'interstitial': {'ad_shape': '2', 'ad_cd': 'H2', 'full_screen_text': '<a href=\"http://land.example/rich\">rich</a>'}},"
            + "'html': {'banner': {'ad_shape': '1', 'ad_cd': 'H3', 'code_type': 'html', 'rtb_adnetwork': 'Cauly',"
            + "  'html': {'html_code': '<a href=\"http://land.example/h\">html</a>'}}},"
            + "'other': {'banner': {'ad_shape': '1', 'ad_cd': 'H4', 'code_type': 'html', 'rtb_adnetwork': 'Other',"
            + "  'html': {'html_code': 'other'}}},"
            + "'broken': {'banner': {'ad_cd': 'H5', 'code_type': 'general'}},"
            + "'nohtml': {'banner': {'ad_shape': '1', 'ad_cd': 'H6', 'code_type': 'html'}}}}";

    TestSupport support;
    /**
     * JUnit makes a new test instance per test method, so every test gets its own adapter.
     */
    AdMixerAdapter adapter = new AdMixerAdapter();

    @Before
    public void setUp() throws Exception {
        support = new TestSupport(DATA);
    }

    @After
    public void tearDown() {
        // The adapter is closed before the server stops, ending its view and any load while the
        // server can still answer.
        adapter.closeAdapter();
        support.close();
    }

    /**
     * The JSON name is what every recorded event carries after its colon, for example
     * onAdReceived:admixer. The key goes into both app_code and AdInfo, and the tests expect it
     * back as ax_key in requests.
     */
    void init(String key, String name) throws Exception {
        adapter.initAdapter(support.activity, new JSONObject().put("name", name).put("app_code", key), new AdInfo(key));
        adapter.setAdapterListener(support.<BaseAdAdapter.AdAdapterListener>recorder(BaseAdAdapter.AdAdapterListener.class));
    }

    /**
     * This returns the view only after the first listener event, success or failure, so callers
     * inspect a settled view; loadAd itself must answer true at once.
     */
    View loadBanner(String key) throws Exception {
        init(key, "admixer");
        assertTrue(adapter.loadAd(support.activity, support.adLayout));
        support.waitFor(() -> !support.events.isEmpty());
        return adapter.getView();
    }

    @Test
    public void imageBannerShowsInTheBannerViewWithItsColour() throws Exception {
        View banner = loadBanner("image");
        assertEquals(Arrays.asList("onAdReceived:admixer"), support.events);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The ext_color '336699' becomes the opaque background colour 0xFF336699.
        assertEquals(0xFF336699, ((ColorDrawable) banner.getBackground()).getColor());
        BannerAdView item = TestSupport.find(banner, BannerAdView.class).get(0);
        // The image ad is rendered as HTML whose img tag points at ad_url.
        assertTrue(TestSupport.page(item).contains("<img src=\"http://img.example/a.png\""));
        // The first request carries ad_shape=banner between other query parameters.
        assertTrue(support.server.getRequests().get(0).contains("&ad_shape=banner&"));
    }

    @Test
    public void htmlBannerTakesItsHeightFromTheNetwork() throws Exception {
        View banner = loadBanner("html");
        RTBAdView item = TestSupport.find(banner, RTBAdView.class).get(0);
        assertTrue(TestSupport.page(item).contains("http://land.example/h"));
        // The 'html' entry's rtb_adnetwork gives a 48 dp item height, while 'other' below gets 50
        // dp.
        assertEquals(DisplayUtil.PixelFromDP(support.activity, 48), item.getLayoutParams().height);

        // Closing the adapter and clearing the events lets one test load a second key with the
        // same adapter.
        adapter.closeAdapter();
        support.events.clear();
        banner = loadBanner("other");
        assertEquals(DisplayUtil.PixelFromDP(support.activity, 50),
                TestSupport.find(banner, RTBAdView.class).get(0).getLayoutParams().height);
    }

    @Test
    public void failuresReachTheListenerWithTheirCodeAndMessage() throws Exception {
        loadBanner("none");
        // A missing key fails with code 1 and the server's message, while a malformed entry fails
        // with -1 and Invalid Protocol.
        assertEquals("onAdReceiveAdFailed:admixer,1,No ad for none banner", support.events.get(0));

        adapter.closeAdapter();
        support.events.clear();
        loadBanner("broken");
        assertEquals("onAdReceiveAdFailed:admixer,-1,Invalid Protocol", support.events.get(0));

        adapter.closeAdapter();
        support.events.clear();
        loadBanner("nohtml");
        // Comparing the whole list proves that the missing html block yields exactly one failure
        // event and no received event.
        assertEquals(Arrays.asList("onAdReceiveAdFailed:admixer,-1,Invalid Protocol"), support.events);
    }

    @Test
    public void aFailedInterstitialLeavesTheOrientationAlone() throws Exception {
        // Landscape is set before the load, so the final check shows that the failed interstitial
        // left the requested orientation as it was.
        support.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        init("none", "admixer");
        adapter.loadInterstitialAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceiveAdFailed:admixer,1,No ad for none interstitial");
        adapter.closeAdapter();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, support.activity.getRequestedOrientation());
    }

    @Test
    public void interstitialShowsTheRichAdAndClosesOnItsButton() throws Exception {
        init("image", "admixer");
        assertTrue(adapter.loadInterstitialAd(support.activity, support.adLayout));
        support.waitForEvent("onInterstitialAdShown:admixer");
        View screen = TestSupport.shownDialog().getWindow().getDecorView();
        assertTrue(TestSupport.page(TestSupport.find(screen, RichAdView.class).get(0)).contains("rich"));

        // The dialog's first Button is the close control, and clicking it must dismiss the dialog
        // and report onInterstitialAdClosed.
        TestSupport.find(screen, Button.class).get(0).performClick();
        // idle runs the posted dismissal before the dialog is checked.
        support.idle();
        assertNull(TestSupport.shownDialog());
        assertEquals(Arrays.asList("onAdReceived:admixer", "onInterstitialAdShown:admixer", "onInterstitialAdClosed:admixer"), support.events);
    }

    @Test
    public void loadOnlyInterstitialWaitsForShow() throws Exception {
        init("image", "admixer");
        // In load-only mode the received interstitial stays hidden until show() is called.
        adapter.setLoadOnly(true);
        adapter.loadInterstitialAd(support.activity, support.adLayout);
        support.waitForEvent("onAdReceived:admixer");
        assertNull(TestSupport.shownDialog());
        // While an ad waits to be shown, the test expects canLoadOnly(true) to answer false.
        assertFalse(adapter.canLoadOnly(true));

        assertTrue(adapter.show());
        support.idle();
        assertNotNull(TestSupport.shownDialog());
        assertEquals("onInterstitialAdShown:admixer", support.events.get(1));
        // The ad has already been shown, so a second show has nothing left and returns false.
        assertFalse(adapter.show());
    }

    @Test
    public void linkTapOpensTheUrlAndReportsTheClick() throws Exception {
        View banner = loadBanner("image");
        // tapLink sends the touch and then the navigation, and the landing URL opens as an
        // activity intent.
        TestSupport.tapLink(TestSupport.find(banner, WebView.class).get(0), "http://land.example/a");
        assertEquals("http://land.example/a", support.openedUrl());
        // The click report reaches the server asynchronously, as the second request, keyed by
        // ax_key and the item's ad_cd H1.
        support.waitFor(() -> support.server.getRequests().size() == 2);
        assertTrue(support.server.getRequests().get(1).startsWith("/AxClick?ax_key=image&ad_cd=H1&"));
    }

    @Test
    public void theRtbAdapterNameSendsNoClickReport() throws Exception {
        // The 'admixerrtb' name loads the same house ad, but the final assertion expects it to
        // send no click report.
        init("html", "admixerrtb");
        adapter.loadAd(support.activity, support.adLayout);
        support.waitFor(() -> !support.events.isEmpty());
        TestSupport.tapLink(TestSupport.find(adapter.getView(), WebView.class).get(0), "http://land.example/h");
        assertEquals("http://land.example/h", support.openedUrl());
        // The sleep gives any background report time to reach the server, and idle flushes posted
        // work; only then is the single ad request counted.
        Thread.sleep(300);
        support.idle();
        assertEquals(1, support.server.getRequests().size());
    }
}
