/*
 * Shared fixture: it builds an AdServerStub from a JSON string, calls useForCommonUrls on it, and
 * sets up a Robolectric activity whose content is a FrameLayout holding the RelativeLayout that
 * ads load into. Listener calls are recorded as strings in events. Tests drive the main looper
 * themselves through waitFor and idle. They find views, page HTML, taps and opened URLs through
 * static helpers built on Robolectric shadows.
 */
package com.admixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.stubs.AdServerStub;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the stand-in server, an activity with an ad layout, recorded events. */
public class TestSupport {
    public final AdServerStub server;
    public final Activity activity;
    public final RelativeLayout adLayout;
    /**
     * The list is synchronized, so recorder calls from any thread and reads by the test thread do
     * not race.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public TestSupport(String data) throws Exception {
        server = new AdServerStub(new JSONObject(data), 0);
        server.useForCommonUrls();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        adLayout = new RelativeLayout(activity);
        root.addView(adLayout);
        activity.setContentView(root);
    }

    /** A listener of the given interfaces that records "method:arg,arg". */
    @SuppressWarnings("unchecked")
    public <T> T recorder(Class<?>... interfaces) {
        // Object methods are answered without recording, equals by identity and the others with 0,
        // so they never appear in events.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : 0;
            StringBuilder event = new StringBuilder(method.getName());
            // For example, a call with arguments admixer, 1 and No ad on onAdReceiveAdFailed
            // records onAdReceiveAdFailed:admixer,1,No ad, and a call with no arguments records
            // the bare method name.
            for (int i = 0; args != null && i < args.length; i++)
                event.append(i == 0 ? ":" : ",").append(args[i]);
            events.add(event.toString());
            // Null serves the listener methods that return void.
            return null;
        });
    }

    /** Runs the main looper, 50 ms of its time a step, until the condition holds (5 s at most). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 250 steps of 20 ms real sleep give the 5 s bound, while the looper clock advances
        // 12.5 s in all.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more, so the last step's result counts, and the message
        // lists the events seen.
        assertTrue("timed out; events " + events, condition.getAsBoolean());
    }

    public void waitForEvent(String event) throws InterruptedException {
        waitFor(() -> events.contains(event));
    }

    /** Lets the looper run out what is pending now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is null both when no dialog was made and when the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views of a type under root, in layout order. */
    public static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> found = new ArrayList<V>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        // A WebView's own children are not searched.
        if (root instanceof ViewGroup && !(root instanceof WebView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    public static String page(WebView view) {
        // Returns the HTML passed to the last loadDataWithBaseURL call.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** A user's tap on a link of the page: the touch, then the navigation it starts. */
    public static void tapLink(WebView view, String url) {
        View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
        // The touch comes first because the library ignores navigation that no tap started, as the
        // redirect check in AdPackAdapterTest shows.
        if (touch != null)
            touch.onTouch(view, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    public String openedUrl() {
        // Each call consumes the next intent started from the application, so a second call sees
        // the one after.
        android.content.Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    public void close() {
        server.stop();
    }
}
