/*
 * Checks which server-pushed notice dialogs UserDialog shows, what their buttons do and which
 * texts they use, all under Robolectric. Each case starts UserDialog on one activity with a
 * Listener that records shown ids. It then pushes a config built from dialog() strings and closes
 * or clicks whatever TestSupport.shownDialog() reports, idling the main looper so that each
 * dismissal takes effect, and finally stops UserDialog. UserDialog is a singleton: tearDown stops
 * it and clears instance between tests. Within one test, what an earlier run records, such as a
 * shown count or a not-today tick, still decides what a later run shows.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.admixer.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the notice dialogs: which are shown, what their buttons do, their texts. */
@RunWith(RobolectricTestRunner.class)
public class UserDialogRulesTest {
    Activity activity;
    List<String> shown = new ArrayList<String>();

    /** UserDialog finds handleDialogEvent by reflection, as on CustomPopup. */
    public class Listener {
        /**
         * The event param is unused; the id is read from the singleton's current dialog at the
         * moment of the show event.
         */
        public void handleDialogEvent(Integer eventId, Object param) {
            if (eventId == UserDialog.EVT_ID_SHOW)
                shown.add(UserDialog.getInstance().currentDialogInfo.dialogId);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The installed versionCode is set to 3, the value the version-range and update tests
        // compare against.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;
    }

    @After
    public void tearDown() {
        UserDialog.stopUserDialog();
        // Clearing instance makes the next test build a fresh singleton.
        UserDialog.instance = null;
    }

    /**
     * Every field the parser reads is present, empty where unused. more is appended inside the
     * braces, so it must start with a comma, and the tests rely on a key repeated in more
     * overriding the default given earlier in the string.
     */
    static String dialog(String id, String more) {
        return "{'dialog_id': '" + id + "', 'issue_point': 'start', 'issue_page': '', 'start_app_version': '', 'end_app_version': '',"
                + " 'count': '', 'priority': '1', 'title': 'T', 'content': 'C', 'content_format': 'text', 'dialog_type': 'notice',"
                + " 'major_color': '3366CC'" + more + "}";
    }

    /** Starts UserDialog with the dialogs and closes each shown one; returns the ids shown. */
    List<String> run(String lastAppVersion, String... dialogs) throws Exception {
        shown.clear();
        UserDialog.startUserDialog(activity, "key", new Listener());
        UserDialog.pushServerConfigData(new JSONObject("{'last_app_version': '" + lastAppVersion + "', 'dialogs': ["
                + String.join(",", dialogs) + "]}"));
        // Closing one dialog lets the next queued one show, so the loop runs until none is left;
        // idling the looper lets the close and the next show happen.
        while (TestSupport.shownDialog() != null) {
            UserDialog.getInstance().closeDialog();
            shadowOf(activity.getMainLooper()).idle();
        }
        UserDialog.stopUserDialog();
        return new ArrayList<String>(shown);
    }

    @Test
    public void atMostThreeDialogsWaitInARow() throws Exception {
        // Four dialogs are pushed but only the first three show: at most three wait in a row.
        assertEquals(Arrays.asList("a", "b", "c"), run("0", dialog("a", ""), dialog("b", ""), dialog("c", ""), dialog("d", "")));
    }

    @Test
    public void countAndNotTodayKeepADialogAway() throws Exception {
        // With count 1 a dialog shows once, so a second run with the same id shows nothing.
        assertEquals(Arrays.asList("once"), run("0", dialog("once", ", 'count': '1'")));
        assertEquals(Collections.emptyList(), run("0", dialog("once", ", 'count': '1'")));

        UserDialog.startUserDialog(activity, "key", new Listener());
        UserDialog.pushServerConfigData(new JSONObject("{'dialogs': [" + dialog("today", "") + "]}"));
        // Ticking the not-today checkbox before closing keeps 'today' from showing in the later
        // run.
        TestSupport.find(TestSupport.shownDialog().getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        UserDialog.getInstance().closeDialog();
        shadowOf(activity.getMainLooper()).idle();
        UserDialog.stopUserDialog();
        assertEquals(Collections.emptyList(), run("0", dialog("today", "")));
    }

    @Test
    public void appVersionRangeAndUpdateRules() throws Exception {
        // With versionCode 3, 'low' starts at 4 and 'high' ends at 2, so only 'in', whose range 3
        // to 3 includes its ends, shows.
        assertEquals(Arrays.asList("in"), run("0", dialog("low", ", 'start_app_version': '4'"), dialog("high", ", 'end_app_version': '2'"),
                dialog("in", ", 'start_app_version': '3', 'end_app_version': '3'")));
        String update = dialog("update", ", 'dialog_type': 'update'");
        // An update dialog shows only when last_app_version is above the installed 3: skipped at
        // 3, shown at 4.
        assertEquals(Collections.emptyList(), run("3", update));
        assertEquals(Arrays.asList("update"), run("4", update));
    }

    @Test
    @Config(qualifiers = "land")
    public void noDialogInLandscape() throws Exception {
        // The land qualifier alone stops a dialog that would otherwise show.
        assertEquals(Collections.emptyList(), run("0", dialog("a", "")));
    }

    @Test
    public void actionButtonsOpenTheirIntentsAndContentShowsInItsFormat() throws Exception {
        // Each row gives a dialog type, the intent data its action button must open and its extra
        // config. 'review' has no landing and opens the market page of this app's own package.
        String[][] cases = {
                {"update", "market://details?id=com.example.new", ", 'dialog_landing': 'market://details?id=com.example.new'"},
                {"review", "market://details?id=" + activity.getPackageName(), ""},
                {"web_landing", "http://event.example", ", 'dialog_landing': 'http://event.example'"},
                {"download", "http://dl.example/app.apk", ", 'dialog_landing': 'http://dl.example/app.apk'"}};
        for (String[] c : cases) {
            UserDialog.startUserDialog(activity, "key", new Listener());
            // last_app_version 9 is above 3, so the update case qualifies too.
            UserDialog.pushServerConfigData(new JSONObject("{'last_app_version': '9', 'dialogs': ["
                    + dialog(c[0], ", 'dialog_type': '" + c[0] + "', 'content_format': 'html'" + c[2]) + "]}"));
            View screen = TestSupport.shownDialog().getWindow().getDecorView();
            assertEquals(1, TestSupport.find(screen, WebView.class).size());
            // One click must both start the intent and close the dialog.
            screen.findViewById(UserDialog.ID_ACTION).performClick();
            assertEquals(c[0], c[1], shadowOf(activity).getNextStartedActivity().getDataString());
            shadowOf(activity.getMainLooper()).idle();
            assertNull(TestSupport.shownDialog());
            UserDialog.stopUserDialog();
        }

        UserDialog.startUserDialog(activity, "key", new Listener());
        // A plain notice in text format shows its content in a ScrollView, has no action button
        // and closes on OK.
        UserDialog.pushServerConfigData(new JSONObject("{'dialogs': [" + dialog("notice", "") + "]}"));
        View screen = TestSupport.shownDialog().getWindow().getDecorView();
        assertEquals(1, TestSupport.find(screen, ScrollView.class).size());
        assertNull(screen.findViewById(UserDialog.ID_ACTION));
        TestSupport.find(screen, Button.class).stream().filter(b -> b.getText().toString().equals("OK")).findFirst().get().performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(TestSupport.shownDialog());
    }

    @Test
    public void aNullConfigOrOneWithoutDialogsIsNotReady() throws Exception {
        UserDialog.startUserDialog(activity, "key", new Listener());
        // Neither a null config nor one without a dialogs array makes the config ready, and the
        // page check then shows nothing.
        UserDialog.pushServerConfigData(null);
        UserDialog.pushServerConfigData(new JSONObject("{'last_app_version': '5'}"));
        UserDialog.checkIssuePage(activity, "shop");
        assertFalse(UserDialog.getInstance().configReady);
        assertNull(TestSupport.shownDialog());
    }

    @Test
    public void dialogInfoRefusesBadInput() throws Exception {
        DialogInfo info = new DialogInfo();
        // The six-digit hex color becomes an RGB int and the count string an int.
        assertTrue(info.init(activity, new JSONObject(dialog("ok", ", 'major_color': '3366CC', 'count': '2'"))));
        assertEquals(Color.rgb(0x33, 0x66, 0xCC), info.color);
        assertEquals(2, info.count);
        assertEquals(ContentFormat.Text, info.contentFormat);
        // An unknown dialog type falls back to Notice.
        assertEquals(DialogType.Notice, new DialogInfo().parseDialogType("unknown"));

        // A short color, a count that is not a number and a missing title each make init return
        // false.
        assertFalse(new DialogInfo().init(activity, new JSONObject(dialog("x", ", 'major_color': '33'"))));
        assertFalse(new DialogInfo().init(activity, new JSONObject(dialog("x", ", 'count': 'many'"))));
        JSONObject missing = new JSONObject(dialog("x", ""));
        missing.remove("title");
        assertFalse(new DialogInfo().init(activity, missing));
    }

    @Test
    public void messagesFollowTheLanguage() {
        Locale saved = Locale.getDefault();
        try {
            // French has no text of its own here, so the English message is expected for it.
            String[] expected = {"오늘 더 이상 보지 않기", "今日はもう表示しない", "今天, 要停止", "Don't show this message again today"};
            Locale[] locales = {Locale.KOREA, Locale.JAPAN, Locale.CHINA, Locale.FRANCE};
            for (int i = 0; i < locales.length; i++) {
                Locale.setDefault(locales[i]);
                assertEquals(expected[i], LangResManager.getMessage(LangResManager.MsgId.NotToday));
            }
        } finally {
            // The default locale is restored so that later tests don't run in the last locale set
            // here.
            Locale.setDefault(saved);
        }
    }
}
