/*
 * Exercises CustomPopup's static start, page-check and stop calls, with a recording listener,
 * against an AdServerStub serving the 'popup' tree, and tests PopupConfigLoader's retry count
 * directly. CustomPopup and the loader keep static state, so setUp installs the listener before
 * any start. tearDown stops the popup, clears the listener and nulls PopupConfigLoader.instance,
 * so the next test downloads afresh.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notice popup jobs, through CustomPopup as an app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CustomPopupTest {
    /**
     * These are the fields every dialog entry shares, with the optional ones left empty; each
     * dialog then appends its id, issue point, priority, title and type.
     */
    static final String DIALOG = "'issue_page': '', 'start_app_version': '', 'end_app_version': '', 'count': '',"
            + " 'content': 'text', 'content_format': 'text', 'major_color': '3366CC'";
    /**
     * 'app' has two start dialogs whose priorities put B, priority 1, before A, priority 2. 'page'
     * has one dialog for page 'shop', and 'empty' has none.
     */
    static final String DATA = "{'popup': {"
            + "'app': {'last_app_version': '5', 'dialogs': ["
            + "  {" + DIALOG + ", 'dialog_id': 'a', 'issue_point': 'start', 'priority': '2', 'title': 'A', 'dialog_type': 'notice'},"
            + "  {" + DIALOG + ", 'dialog_id': 'b', 'issue_point': 'start', 'priority': '1', 'title': 'B', 'dialog_type': 'web_landing',"
            + "   'dialog_landing': 'http://event.example'}]},"
            + "'page': {'dialogs': [{" + DIALOG + ", 'dialog_id': 'p', 'issue_point': 'page', 'issue_page': 'shop', 'priority': '1',"
            + "  'title': 'P', 'dialog_type': 'notice'}]},"
            + "'empty': {'dialogs': []}}}";

    TestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new TestSupport(DATA);
        CustomPopup.setCustomPopupListener(support.<CustomPopupListener>recorder(CustomPopupListener.class));
    }

    @After
    public void tearDown() {
        CustomPopup.stopCustomPopup();
        CustomPopup.setCustomPopupListener(null);
        PopupConfigLoader.instance = null;
        support.close();
    }

    /**
     * Buttons are TextViews too, so they are filtered out to reach the title.
     */
    static String title() {
        return TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> !(v instanceof Button) && v.getTextSize() > 0).findFirst().get().getText().toString();
    }

    /**
     * Clicks the dialog button whose text matches exactly, and throws if none does.
     */
    static void press(String text) {
        TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals(text)).findFirst().get().performClick();
    }

    @Test
    public void startShowsTheStartDialogsInPriorityOrder() throws Exception {
        CustomPopup.startCustomPopup(support.activity, "app");
        support.waitForEvent("onShowCustomPopup:start");
        // The lower priority number comes first, so B is shown before A.
        assertEquals("B", title());
        // B, a web_landing dialog, is closed with Later, and A, a notice, with OK.
        press("Later");
        // There are seven events: started, then will-show, show, will-close and close for B, then
        // will-show and show for A.
        support.waitFor(() -> support.events.size() == 7);
        assertEquals("A", title());
        press("OK");
        support.waitFor(() -> support.events.size() == 9);
        assertNull(TestSupport.shownDialog());
        assertEquals(Arrays.asList("onStartedCustomPopup", "onWillShowCustomPopup:start", "onShowCustomPopup:start",
                "onWillCloseCustomPopup:start", "onCloseCustomPopup:start", "onWillShowCustomPopup:start", "onShowCustomPopup:start",
                "onWillCloseCustomPopup:start", "onCloseCustomPopup:start"), support.events);
        // The config request is /AxCustomPopup with the key as ax_key.
        assertEquals("/AxCustomPopup?ax_key=app", support.server.getRequests().get(0));
    }

    @Test
    public void aConfigWithoutDialogsHasNone() throws Exception {
        CustomPopup.startCustomPopup(support.activity, "empty");
        support.waitForEvent("onHasNoCustomPopup");
        // An empty dialogs array yields onHasNoCustomPopup right after the start event.
        assertEquals(Arrays.asList("onStartedCustomPopup", "onHasNoCustomPopup"), support.events);
    }

    @Test
    public void theCachedConfigShowsFirstOnTheNextStart() throws Exception {
        CustomPopup.startCustomPopup(support.activity, "app");
        support.waitForEvent("onShowCustomPopup:start");
        CustomPopup.stopCustomPopup();
        support.idle();
        // With the server down, the second start can only use the config kept from the first.
        support.server.stop();
        support.events.clear();

        CustomPopup.startCustomPopup(support.activity, "app");
        // Nothing waits here, so the kept config must show dialog B within startCustomPopup
        // itself.
        assertEquals(Arrays.asList("onStartedCustomPopup", "onWillShowCustomPopup:start", "onShowCustomPopup:start"), support.events);
        assertEquals("B", title());
    }

    @Test
    public void checkPopupPageShowsTheDialogsOfThatPage() throws Exception {
        CustomPopup.startCustomPopup(support.activity, "page");
        support.waitForEvent("onStartedCustomPopup");
        // Page dialogs show only on checkPopupPage with their issue_page, and 'home' matches none.
        CustomPopup.checkPopupPage(support.activity, "home");
        assertNull(TestSupport.shownDialog());
        CustomPopup.checkPopupPage(support.activity, "shop");
        // The third event, after started and will-show, names the page.
        assertEquals("onShowCustomPopup:shop", support.events.get(2));
        assertEquals("P", title());
    }

    @Test
    public void stopEndsItAndANewStartUsesTheNewActivity() throws Exception {
        CustomPopup.startCustomPopup(support.activity, "app");
        support.waitForEvent("onShowCustomPopup:start");
        CustomPopup.stopCustomPopup();
        support.idle();
        assertNull(TestSupport.shownDialog());

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        support.events.clear();
        CustomPopup.startCustomPopup(second, "page");
        support.waitForEvent("onStartedCustomPopup");
        CustomPopup.checkPopupPage(second, "shop");
        // The dialog's context wraps the second activity, not the stopped first one.
        assertEquals(second, ((ContextWrapper) TestSupport.shownDialog().getContext()).getBaseContext());
    }

    @Test
    public void theLoaderTriesAsOftenAsToldThenFails() throws Exception {
        PopupConfigLoader loader = PopupConfigLoader.getInstance();
        loader.init(support.activity);
        // The third argument is the attempt count: the missing key draws three requests before a
        // single failure event.
        loader.startDownload("none", false, 3);
        // A listener added after startDownload still receives the failure.
        loader.addPopupConfigListener("none", support.<PopupConfigLoader.PopupConfigListener>recorder(PopupConfigLoader.PopupConfigListener.class));
        support.waitForEvent("onPopupConfigFailed");
        assertEquals(3, support.server.getRequests().size());
        assertEquals(Arrays.asList("onPopupConfigFailed"), support.events);
    }
}
