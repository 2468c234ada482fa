/*
 * Drives the library's ad adapters and notice popups inside a Robolectric activity and prints what
 * a user would see and what the library reports. Every choice comes from system properties. run()
 * starts the ad server stub, builds an activity whose content is a FrameLayout holding adLayout,
 * and attaches one proxy listener that prints each callback. Each step is followed by settle(),
 * which lets background requests finish and the main looper deliver them, and then printScreen(),
 * which dumps the showing dialog or adLayout. press() acts on one control found by find(), and the
 * run ends by listing the requests the stub received.
 */
package com.admixer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admixer.AdInfo;
import com.admixer.AdMixerAdapter;
import com.admixer.AdPackAdapter;
import com.admixer.BaseAdAdapter;
import com.admixer.CustomPopup;
import com.admixer.CustomPopupListener;
import com.admixer.Logger;
import com.admixer.PopupHalfAdOption;
import com.admixer.PopupInterstitialAdOption;
import com.admixer.ServerConfigLoader;
import com.admixer.stubs.AdServerStub;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, under Robolectric, against the ad server stand-in. Run with
 * mvn -B test -Dtest=AdMixerExample -Dscenario=banner|interstitial|half|house-banner|house-interstitial|popup
 * and optionally -Dads=data.json -Dkey=... -Dtype=popup -DloadOnly=true -DcloseDelay=ms -Dpage=...
 * -Dpress=close|next|left|right|link|action|nottoday -Dverbose=true.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMixerExample {
    /**
     * Set once in run() and read by press() to find the activity the press started.
     */
    Activity activity;
    /**
     * Holds banners, and is what screen() falls back to when no dialog is showing.
     */
    RelativeLayout adLayout;

    @Test
    public void run() throws Exception {
        // Any value other than popup, half or one ending in banner runs an interstitial; a house-
        // prefix switches to the house adapter.
        String scenario = System.getProperty("scenario", "banner");
        // Verbose lowers the library's log threshold and also routes android.util.Log output to
        // stdout; otherwise Logger keeps its Warn default.
        if (Boolean.getBoolean("verbose")) {
            Logger.setLogLevel(Logger.LogLevel.Verbose);
            ShadowLog.stream = System.out;
        }
        // Without -Dads the stub loads AdServerStub.SAMPLE_DATA; its request log is printed and
        // the stub is stopped at the end of run().
        AdServerStub server = AdServerStub.fromFile(System.getProperty("ads", AdServerStub.SAMPLE_DATA));
        server.useForCommonUrls();
        // setup() takes the activity through its start-up lifecycle, so dialogs and views can
        // attach to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        adLayout = new RelativeLayout(activity);
        root.addView(adLayout);
        activity.setContentView(root);

        // One dynamic proxy implements both listener interfaces, so the same object can be handed
        // to CustomPopup and to the adapter.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BaseAdAdapter.AdAdapterListener.class, CustomPopupListener.class},
                (proxy, method, args) -> {
                    // Object methods reach the handler too: equals is answered by identity and the
                    // others get 0, so they never print an EVENT line.
                    if (method.getDeclaringClass() == Object.class)
                        return method.getName().equals("equals") ? proxy == args[0] : 0;
                    // All interface methods are void, so returning null is enough; a call with no
                    // arguments prints as name().
                    System.out.println("EVENT " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    return null;
                });

        // The popup run starts the popups for the key, prints the start screen, optionally checks
        // the issue page named by -Dpage, presses once and stops; no adapter is created.
        if (scenario.equals("popup")) {
            CustomPopup.setCustomPopupListener((CustomPopupListener) listener);
            CustomPopup.startCustomPopup(activity, System.getProperty("key", "popup-app"));
            settle();
            printScreen();
            if (System.getProperty("page") != null) {
                CustomPopup.checkPopupPage(activity, System.getProperty("page"));
                settle();
                printScreen();
            }
            press();
            CustomPopup.stopCustomPopup();
        } else {
            // house-banner and house-interstitial use AdMixerAdapter with key house-app; the other
            // scenarios use AdPackAdapter with rtb-app, unless -Dkey overrides.
            boolean house = scenario.startsWith("house-");
            String key = System.getProperty("key", house ? "house-app" : "rtb-app");
            BaseAdAdapter adapter = house ? new AdMixerAdapter() : new AdPackAdapter();
            AdInfo adInfo = new AdInfo(key);
            // Only with -Dtype=popup is a bottom-bar option built; scenario half gets a
            // PopupHalfAdOption, which is also passed as the half type, while other scenarios pass
            // null there.
            if ("popup".equals(System.getProperty("type"))) {
                PopupInterstitialAdOption option = scenario.equals("half") ? new PopupHalfAdOption() : new PopupInterstitialAdOption();
                option.setUseRightButton(true);
                option.setButtonText(System.getProperty("leftText", "Close ad"), System.getProperty("rightText", "Quit app"));
                option.setButtonColor(System.getProperty("leftColor", "#2E7D32"), System.getProperty("rightColor", "#EEEEEE"));
                option.setButtonFrameColor(System.getProperty("frameColor", "#3D3D3D"));
                adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
                adInfo.setHalfAdType(AdInfo.HalfAdType.Popup, option instanceof PopupHalfAdOption ? (PopupHalfAdOption) option : null);
            }
            // The delay lives on the shared ServerConfigLoader singleton and is set before
            // initAdapter and any load; unset means 0. The same -DcloseDelay later moves the
            // looper forward by that many ms.
            ServerConfigLoader.getInstance().RTBCloseButtonDelay = Integer.getInteger("closeDelay", 0);
            // The JSON carries the adapter name and the app code; BaseAdAdapter.initAdapter reads
            // app_code from it.
            adapter.initAdapter(activity, new JSONObject().put("name", house ? "admixer" : "admixerrtb").put("app_code", key), adInfo);
            // The listener is set after initAdapter but before the load, so every load event
            // reaches the proxy.
            adapter.setAdapterListener((BaseAdAdapter.AdAdapterListener) listener);
            boolean loadOnly = Boolean.getBoolean("loadOnly");
            adapter.setLoadOnly(loadOnly);

            boolean started;
            // endsWith banner covers banner and house-banner; only the exact word half loads a
            // half ad, so a scenario such as house-half would take the interstitial branch.
            if (scenario.endsWith("banner"))
                started = adapter.loadAd(activity, adLayout);
            else if (scenario.equals("half"))
                started = adapter.loadHalfAd(activity, adLayout);
            else
                started = adapter.loadInterstitialAd(activity, adLayout);
            // started is the adapter's direct answer to the load call; the events arrive later,
            // during settle().
            System.out.println("load started: " + started);
            settle();
            printScreen();
            // The base class returns null for the request time unless an adapter overrides
            // getAdRequestTime.
            System.out.println("getAdData: " + adapter.getAdData());
            System.out.println("getAdRequestTime: " + adapter.getAdRequestTime());
            // With loadOnly the ad is displayed by an explicit show(); the second show() prints
            // what a repeated call returns.
            if (loadOnly) {
                System.out.println("show(): " + adapter.show());
                settle();
                printScreen();
                System.out.println("second show(): " + adapter.show());
            }
            // Advances looper time by exactly the close delay, then dumps the screen again so the
            // close button's state after the delay can be compared with the first dump.
            if (Integer.getInteger("closeDelay", 0) > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Integer.getInteger("closeDelay")));
                System.out.println("after close_delay:");
                printScreen();
            }
            // The press acts on whatever is showing; closeAdapter follows, and the dump after it
            // shows what the adapter left behind.
            press();
            adapter.closeAdapter();
            settle();
            System.out.println("after closeAdapter:");
            printScreen();
        }
        // Lists every request the stub received during the run, for both the popup and the adapter
        // flows.
        System.out.println("stand-in log:");
        for (String line : server.getRequests())
            System.out.println("  " + line);
        server.stop();
    }

    /** Lets the servers answer and the main looper run what they post, 2 s of looper time. */
    void settle() throws InterruptedException {
        // Each of the 40 rounds advances the looper 50 ms and also sleeps 25 ms of real time,
        // because HttpCommand and GetAndroidAdIdCommand work on their own threads and post
        // completion only when those finish; in all about 1 s of wall time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /**
     * The latest dialog wins only while it is showing; after it is dismissed the view falls back
     * to adLayout.
     */
    View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : adLayout;
    }

    void printScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog != null && dialog.isShowing() ? "SCREEN dialog:" : "SCREEN banner layout:");
        dump(screen(), "  ");
    }

    /**
     * Prints one line per view, indented two more spaces per level, with visibility, text and its
     * colour, checkbox state, background colours and, for a WebView, its link and text.
     */
    void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
        if (view.getVisibility() != View.VISIBLE)
            line.append(view.getVisibility() == View.GONE ? " [GONE]" : " [INVISIBLE]");
        // Empty TextViews print no text; the colour is masked to RGB, so 0xFF2E7D32 prints as
        // #2E7D32.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(String.format(" \"%s\" text=#%06X", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor() & 0xFFFFFF));
        if (view instanceof CheckBox)
            line.append(" checked=" + ((CheckBox) view).isChecked());
        Drawable bg = view.getBackground();
        // A ColorDrawable whose colour is 0 prints no bg.
        if (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() != 0)
            line.append(String.format(" bg=#%06X", ((ColorDrawable) bg).getColor() & 0xFFFFFF));
        // getCurrent() resolves a state-list background to the drawable shown now; a gradient
        // prints its first two colours as button=#start..#end.
        if (bg != null && bg.getCurrent() instanceof GradientDrawable && ((GradientDrawable) bg.getCurrent()).getColors() != null)
            line.append(String.format(" button=#%06X..#%06X", ((GradientDrawable) bg.getCurrent()).getColors()[0] & 0xFFFFFF,
                    ((GradientDrawable) bg.getCurrent()).getColors()[1] & 0xFFFFFF));
        // Only a WebView that was given HTML through loadDataWithBaseURL gets a page summary.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
            line.append(" page: " + link((WebView) view) + " " + body((WebView) view));
        System.out.println(line);
        // A WebView is a ViewGroup, but its children are not dumped; the page summary stands for
        // it.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    static String body(WebView view) {
        // Tags become spaces and whitespace runs collapse, so <p>Hi</p> <b>there</b> gives Hi
        // there; longer than 60 characters is cut to 60 plus three dots.
        String data = shadowOf(view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return data.length() > 60 ? data.substring(0, 60) + "..." : data;
    }

    static String link(WebView view) {
        if (shadowOf(view).getLastLoadDataWithBaseURL() == null)
            return null;
        // Takes the first href value, in single or double quotes, of the loaded HTML, or null when
        // there is none; press() sends it as the URL a tap opens.
        Matcher m = Pattern.compile("href=['\"]([^'\"]+)").matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
        return m.find() ? m.group(1) : null;
    }

    /** Presses the control named by -Dpress on what is on screen, as a user would. */
    void press() throws InterruptedException {
        // Without -Dpress nothing is pressed and nothing more is printed.
        String press = System.getProperty("press");
        if (press == null)
            return;
        // seen starts at 0 for each search; find() counts titled buttons in it.
        View target = find(screen(), press, new int[] {0});
        System.out.println("PRESS " + press + " -> " + (target == null ? "nothing found" : target.getClass().getSimpleName()));
        // A WebView tap is replayed as an ACTION_UP at (1,1) to its touch listener, then its
        // WebViewClient is asked to handle the page's link, as a tap on that link would.
        if (target instanceof WebView) {
            WebView webView = (WebView) target;
            View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
            if (touch != null)
                touch.onTouch(webView, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(webView));
        } else if (target instanceof CheckBox) {
            target.performClick();
            find(screen(), "close", new int[] {0}).performClick();
        } else if (target != null) {
            target.performClick();
        }
        settle();
        printScreen();
        // The activity started by the press, if any, comes from the shadow application; its data
        // string is the URL the click opened.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("URL opened: " + (opened == null ? "none" : opened.getDataString()));
    }

    /** close: the close image or button; next: the untitled button; left/right: the titled ones. */
    View find(View view, String press, int[] seen) {
        // Only a visible view can match, but the walk below still descends into the children of
        // hidden groups; the search is depth-first, so the first fitting view wins.
        if (view.getVisibility() == View.VISIBLE) {
            boolean titled = view instanceof Button && ((Button) view).getText().length() > 0;
            // For left and right, seen[0] counts titled buttons on the way, since the ++ runs only
            // when press is left or right and the view is titled: the first titled button is left,
            // the second is right.
            if ((press.equals("close") && (view instanceof ImageButton || view.getId() == 100 || view.getId() == 1))
                    || (press.equals("next") && view instanceof Button && !titled && view.getId() == View.NO_ID)
                    || (press.equals("left") && titled && seen[0]++ == 0)
                    || (press.equals("right") && titled && seen[0]++ == 1)
                    || (press.equals("action") && view.getId() == 2)
                    || (press.equals("nottoday") && view instanceof CheckBox)
                    || (press.equals("link") && view instanceof WebView && link((WebView) view) != null))
                return view;
        }
        // WebView children are not searched, matching what dump() prints.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), press, seen);
                if (found != null)
                    return found;
            }
        return null;
    }
}
