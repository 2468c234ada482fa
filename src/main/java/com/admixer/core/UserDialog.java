/*
 * Shows server-configured popup dialogs over the app's activities, one at a time.
 * pushServerConfigData turns the config into DialogInfo entries sorted by priority. The first
 * successful push after startUserDialog queues the "start" dialogs, and checkIssuePage later
 * queues "page" dialogs whose issuePage matches. addDialog screens each candidate by orientation,
 * app version, queue size, a per-day block and a show-count limit kept in preferences; popupNext
 * then shows the head of the queue as a full-screen translucent Dialog built in code. Dismissal
 * saves the day block, restores orientation, reports events to the listener by reflection and
 * shows the next queued dialog.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AppUtil;
import com.admixer.DLTime;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.PrefUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기능 목록
 * 1. 오픈 시 우선순위 처리
 * 2. 버전 정보 체크
 * 3. 오늘 표시 여부 보여줌
 * 4. 팝업 횟수 제한
 */

public class UserDialog implements DialogInterface.OnDismissListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener {

    /**
     * Cap on the showing dialog plus the queued ones, checked in addDialog. With one dialog
     * showing and two waiting the count is 3, so a fourth candidate is logged and dropped.
     */
    static final int MAX_SERIAL_DIALOG_COUNT = 3;
    /**
     * Inset in 720x1280 reference units between a CloseShape's bounds and its rounded square; it
     * is scaled by the width and height ratios when drawn.
     */
    static final int CLOSE_BUTTON_PADDING = 15;
    /**
     * Shared by the top-right X button and the bottom close button, so onClick sends both to
     * closeDialog.
     */
    static final int ID_CLOSE  = 1;
    static final int ID_ACTION = 2;

    // 이벤트 ID
    static final int EVT_ID_STARTED = 1;
    /**
     * For one dialog, WILL_SHOW, SHOW, WILL_CLOSE and CLOSE fire in that order. STARTED and
     * NO_DIALOG fire at most once per start, on the first usable config. WILL_CLOSE is skipped
     * when an action button dismisses the dialog.
     */
    static final int EVT_ID_WILL_SHOW = 2;
    static final int EVT_ID_SHOW = 3;
    static final int EVT_ID_WILL_CLOSE = 4;
    static final int EVT_ID_CLOSE = 5;
    static final int EVT_ID_NO_DIALOG = 6;

	/**
	 * Created lazily by getInstance and kept for the life of the process; stop clears the fields
	 * but keeps the object, so a later startUserDialog reuses it.
	 */
	static UserDialog instance = null;

    /**
     * Used for preferences, the requested orientation, the app version and launching intents. It
     * can differ from the activity a dialog is shown on, which comes from
     * DialogInfo.parentActivity.
     */
    Activity mainActivity;
    String axKey;
    /**
     * Kept in ascending priority order. It stays null until a config with a "dialogs" array
     * arrives, and stop sets it back to null.
     */
    ArrayList<DialogInfo> dialogList;

    /**
     * Set only by initUserDialog and cleared by stop; while false, config pushes and dismiss
     * callbacks do nothing.
     */
    boolean initialized;
    /**
     * True only after a push whose "dialogs" array parsed; checkPoint does nothing until then.
     */
    boolean configReady;
    /**
     * Makes sure the start dialogs and the STARTED event are handled for the first ready config
     * only; later pushes just replace dialogList.
     */
    boolean startDialogChecked;

    /**
     * FIFO of dialogs that passed addDialog but have not been shown; index 0 is the next one. Its
     * order is arrival order, not priority.
     */
    ArrayList<DialogInfo> waitingDialogs;
    /**
     * Entry being shown. popupNext sets it before its checks, and onDismiss clears it. The event
     * names and the action and block handling read it.
     */
    DialogInfo currentDialogInfo;
    /**
     * Non-null while a dialog is on screen; popupNext shows nothing new while it is set.
     */
    Dialog currentDialog;
    /**
     * Mirrors the "not today" checkbox of the current dialog. popupNext sets it to false for each
     * new dialog, and onDismiss reads it to decide whether to save the block date.
     */
    boolean todayBlockCheck;

    Object dialogListener;
    /**
     * handleDialogEvent looked up once on the listener's class and reused. stop clears it so that
     * a new listener's class is looked up again.
     */
    Method eventFireMethod;

    /**
     * Read from "last_app_version" in the config, or 0 when that field is missing. addDialog uses
     * it to gate Update dialogs.
     */
    int lastAppVersion;
    /**
     * Orientation the main activity requested before a dialog forced portrait; onDismiss, or stop
     * when a dialog is open, puts it back.
     */
    int lastOrientation;

    /**
     * Must be called before pushServerConfigData, because pushes made while the singleton is not
     * initialized are dropped.
     */
    public static void startUserDialog(Activity mainActivity, String axKey, Object listener) {
        UserDialog.getInstance().initUserDialog(mainActivity, axKey, listener);
    }

    public static void stopUserDialog() {
        UserDialog.getInstance().stop();
    }

    public static void checkIssuePage(Activity activity, String issuePage) {
        UserDialog.getInstance().checkPoint(activity, issuePage);
    }

    /**
     * Passing null, or a config without a "dialogs" array, leaves the singleton not ready until a
     * valid config is pushed.
     */
    public static void pushServerConfigData(JSONObject configData) {
        UserDialog.getInstance().updateServerConfigData(configData);
    }

	static UserDialog getInstance() {
		if(instance == null) {
			instance = new UserDialog();
		}
		return instance;
	}

    /**
     * A second call before stop only logs a warning, so the first activity, key and listener stay
     * in use. dialogList is not reset here; stop is what sets it back to null.
     */
    void initUserDialog(Activity mainActivity, String axKey, Object listener) {
        if(initialized) {
            Logger.writeLog(Logger.LogLevel.Warn, "User Dialog Already Initialized");
            return;
        }
        this.mainActivity = mainActivity;
        this.axKey = axKey;
        initialized = true;
        configReady = false;
        startDialogChecked = false;
        currentDialogInfo = null;
        waitingDialogs = new ArrayList<DialogInfo>();
        dialogListener = listener;
        lastAppVersion = 0;
    }

    /**
     * Builds a new list: entries that throw JSONException or whose init returns false are skipped.
     * Collections.sort is stable, so entries with equal priority keep their server order;
     * priorities 3, 1, 3 become 1, then the first 3, then the second 3.
     */
    void updateDialogInfo(JSONArray dialogs) {
        ArrayList<DialogInfo> list = new ArrayList<DialogInfo>();
        int count = dialogs.length();
        for(int i = 0; i < count; i++) {
            try {
                JSONObject dialogInfo = dialogs.getJSONObject(i);
                DialogInfo info = new DialogInfo();
                if(info.init(mainActivity.getApplicationContext(), dialogInfo)) {
                    list.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Comparator<DialogInfo> comparator = new Comparator<DialogInfo>() {
            @Override
            public int compare(DialogInfo lhs, DialogInfo rhs) {
                // Compares the values instead of subtracting them, so the result cannot overflow
                // for extreme priorities.
                if(lhs.priority < rhs.priority) {
                    return -1;
                } else if(lhs.priority > rhs.priority) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Collections.sort(list, comparator);
        // Replaces the whole list; dialogs already in waitingDialogs or on screen are not touched.
        dialogList = list;
    }

    void stop() {
        if(!initialized) {
            return;
        }
        initialized = false;
        if(currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
            // onDismiss comes after initialized is cleared, so the orientation and the close event
            // are handled here.
            mainActivity.setRequestedOrientation(lastOrientation);
            fireEvent(EVT_ID_CLOSE, getIssuePageName(currentDialogInfo));
        }
        // Clearing every reference lets a later startUserDialog begin from the same state as a
        // fresh instance.
        mainActivity = null;
        axKey = null;
        dialogList = null;
        configReady = false;
        startDialogChecked = false;
        currentDialogInfo = null;
        waitingDialogs = null;
        eventFireMethod = null;
    }

    /**
     * Matches on issuePoint only and returns entries in priority order. Before any config it
     * returns an empty array, so callers can loop without a null check.
     */
    DialogInfo[] findDialog(String issuePoint) {
        if(dialogList == null) {
            return new DialogInfo[0];
        }
        ArrayList<DialogInfo> ret = new ArrayList<DialogInfo>();
        int count = dialogList.size();
        for(int i = 0; i < count; i++) {
            DialogInfo info = dialogList.get(i);
            if(info.issuePoint.equals(issuePoint)) {
                ret.add(info);
            }
        }
        return ret.toArray(new DialogInfo[0]);
    }

    void addDialog(Activity activity, DialogInfo dialogInfo) {

        // 가로 화면일 경우에는 안보여야 함.
        int orientation = activity.getResources().getConfiguration().orientation;
        // A landscape screen drops the candidate for good; it is not queued for later.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        // 버전 체크
        if(dialogInfo.dialogType == DialogType.Update) {
            // An Update dialog is shown only when the installed version is below lastAppVersion.
            // With installed 12 and last 15 it goes on; with installed 15 it is skipped. When
            // lastAppVersion is 0, no installed version is below it.
            int versionCode = AppUtil.getAppVersionCode(mainActivity);
            if(versionCode >= lastAppVersion) {
                return;
            }
        }
        // The showing dialog counts toward MAX_SERIAL_DIALOG_COUNT as well as the queued ones.
        int dialogCount = waitingDialogs.size();
        if(currentDialogInfo != null) {
            dialogCount++;
        }
        if(dialogCount >= MAX_SERIAL_DIALOG_COUNT) {
            Logger.writeLog(Logger.LogLevel.Debug, dialogInfo.getBaseKey() + " ignored (Max concurrent dialog count)");
            return;
        }
        // 오늘 차단 체크
        String key = dialogInfo.getBaseKey() + ":D";
        // The value under the ":D" key is written by onDismiss when the checkbox was ticked. Only
        // the first eight characters of the stored and the current DLTime strings are compared, so
        // the block holds while they match.
        String dateStr = PrefUtil.getStrValue(mainActivity, key, null);
        if(dateStr != null) {
            String today = new DLTime().toString().substring(0, 8);
            dateStr = dateStr.substring(0, 8);
            if(dateStr.equals(today)) {
                Logger.writeLog(Logger.LogLevel.Debug, dialogInfo.getBaseKey() + " blocked");
                return;
            }
        }

        // min, max 버전 체크
        int versionCode = AppUtil.getAppVersionCode(mainActivity);
        // A bound of 0 or less means no bound. With start 10 and end 20, version 9 is too low, 25
        // is too high, and 10 through 20 pass.
        if(dialogInfo.startAppVersion > 0 && versionCode < dialogInfo.startAppVersion) {
            Logger.writeLog(Logger.LogLevel.Debug, "Too low version");
            return;
        }
        if(dialogInfo.endAppVersion > 0 && versionCode > dialogInfo.endAppVersion) {
            Logger.writeLog(Logger.LogLevel.Debug, "Too Hight version");
            return;
        }

        // 최대 팝업 횟수 체크
        if(dialogInfo.count > 0) {
            // The ":P" counter goes up each time popupNext shows this entry. With count 3, the
            // fourth request after three shows is refused. A count of 0 or less means no limit.
            int count = PrefUtil.getIntValue(mainActivity, dialogInfo.getBaseKey() + ":P", 0);
            if(count >= dialogInfo.count) {
                Logger.writeLog(Logger.LogLevel.Debug, "Popup Count Limit : " + count);
                return;
            }
        }

        // The activity is kept only until popupNext takes this entry, which then clears the field.
        dialogInfo.parentActivity = activity;
        waitingDialogs.add(dialogInfo);
        popupNext();
    }


    /**
     * Called after every add and every dismiss. At most one dialog is shown, and each call takes
     * at most one usable entry from the queue.
     */
    void popupNext() {
        if(currentDialog != null) {
            return;
        }
        if(waitingDialogs.size() == 0) {
            return;
        }
        DialogInfo dialogInfo = waitingDialogs.get(0);
        currentDialogInfo = dialogInfo;
        // The head is removed before the activity check, so an entry whose activity is gone or
        // hidden is dropped, not tried again.
        waitingDialogs.remove(0);

        Activity activity = dialogInfo.parentActivity;
        dialogInfo.parentActivity = null;
        // A missing window or a decor view that is not shown yet means the dialog cannot be
        // attached, so the method recurses to try the next entry until the queue is empty.
        if(activity == null
                || activity.getWindow() == null
                || activity.getWindow().getDecorView() == null
                || activity.getWindow().getDecorView().isShown() == false) {
            // 주요 윈도우 객체가 없거나 아직 화면에 표시 안된 액티비티이면 건너뛰고 다음 다이얼로그를 처리한다.
            currentDialogInfo = null;
            // Clearing the entry before recursing keeps getIssuePageName and the capacity count in
            // addDialog from treating it as showing.
            popupNext();
            return;
        }

        // Each dialog builds a new, unchecked checkbox, so the flag must start false to match it.
        todayBlockCheck = false;

        // The dialog is tied to the activity the dialog was requested for, while its views use the
        // application context taken from mainActivity.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        currentDialog = dialog;
        Context context = mainActivity.getApplicationContext();
        RelativeLayout layout = new RelativeLayout(context);
        // Translucent black behind the frame, at alpha 128 of 255, covering the whole screen.
        layout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        addContentView(context, layout, dialogInfo);
        if(Build.VERSION.SDK_INT > 7) {
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        // WILL_SHOW fires before the orientation is locked and the dialog is shown. SHOW fires
        // after the show counter has been saved.
        fireEvent(EVT_ID_WILL_SHOW, getIssuePageName(currentDialogInfo));
        // The previous request is saved before portrait is forced, and onDismiss puts it back. The
        // layout coordinates assume a portrait 720x1280 reference frame.
        lastOrientation = mainActivity.getRequestedOrientation();
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dialog.show();

        // The count goes up when the dialog is shown, not when it is closed, so a dialog that is
        // shown and then cancelled still uses up one of its allowed shows.
        String key = dialogInfo.getBaseKey() + ":P";
        int count = PrefUtil.getIntValue(mainActivity, key, 0) + 1;
        PrefUtil.setIntValue(mainActivity, key, count);
        fireEvent(EVT_ID_SHOW, getIssuePageName(currentDialogInfo));
    }

    /**
     * Returns the string "null" when nothing is current, "start" for start dialogs, and otherwise
     * the page name that triggered the dialog.
     */
    String getIssuePageName(DialogInfo info) {
        if(info == null) {
            return "null";
        }
        if(info.issuePoint.equals("start")) {
            return "start";
        } else {
            return info.issuePage;
        }
    }

    /**
     * Builds a two-stop vertical gradient with a lighter top (1.06) and a darker bottom (0.88);
     * the pressed state swaps the stops. The border is black, or the color darkened to 0.67. Text
     * is black on colors brighter than 0.5 and white otherwise. The pressed state is added before
     * WILD_CARD because a StateListDrawable uses the first state that matches, and WILD_CARD
     * matches every state.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    Button createColorButton(Context context, float wRatio, float hRatio, String text, int contentColor, boolean blackBorder) {
        int colorTop = DisplayUtil.setColorBrightness(contentColor, 1.06f);
        int colorBot = DisplayUtil.setColorBrightness(contentColor, 0.88f);
        int colorLine = blackBorder ? Color.BLACK : DisplayUtil.setColorBrightness(contentColor, 0.67f);
        GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM
                , new int[] { colorTop, colorBot});
        gradDrawable.setStroke((int)(2 * wRatio), colorLine);
        gradDrawable.setCornerRadius(4 * wRatio);

        GradientDrawable gradDrawablePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM
                , new int[] { colorBot, colorTop});
        gradDrawablePressed.setStroke((int)(2 * wRatio), colorLine);
        gradDrawablePressed.setCornerRadius(4 * wRatio);

        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.addState(new int[] { android.R.attr.state_pressed }, gradDrawablePressed);
        buttonDrawable.addState(StateSet.WILD_CARD, gradDrawable);

        Button button = new Button(context);
        button.setText(text);
        if(DisplayUtil.getColorBrightness(contentColor) > 0.5f) {
            button.setTextColor(Color.BLACK);
        } else {
            button.setTextColor(Color.WHITE);
        }
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * hRatio);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT > 15) {
            button.setBackground(buttonDrawable);
        } else {
            button.setBackgroundDrawable(buttonDrawable);
        }
        return button;
    }

    /**
     * Reads the logo asset from this package's assets when the host package is com.admixer.core,
     * and otherwise from that package's context; a failure to open is swallowed. The view size is
     * the bitmap size scaled by the ratios, placed at (498, 789) in reference units.
     */
    ImageView createLogoImageView(Context context, float wRatio, float hRatio) {
        String imageName = "admixer_logo.png";
        String packageName = mainActivity.getPackageName();
        InputStream is = null;
        if(packageName.equals("com.admixer.core")) {
            try {
                is = context.getAssets().open(imageName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Context admixerCoreContext= context.createPackageContext("com.admixer.core", 0);
                AssetManager am = admixerCoreContext.getAssets();
                is = am.open(imageName);
            } catch (Exception e) {
            }
        }
        Bitmap image = null;
        try {
            image = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        int width = (int) (image.getWidth() * wRatio);
        int height = (int) (image.getHeight() * hRatio);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins((int)(498 * wRatio), (int)(789 * hRatio), 0, 0);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        imageView.setLayoutParams(params);
        return imageView;
    }

    /**
     * Draws a rounded square inset by CLOSE_BUTTON_PADDING with an X of two rotated rounded bars.
     * inverse swaps the square and cross colors for the pressed state.
     */
    class CloseShape extends Shape {
        int shapeColor;
        int crossColor;
        float widthRatio;
        float heightRatio;
        boolean inverse;
        RectF myRect = new RectF(0, 0, 0, 0);
        RectF lineRect = new RectF(0, 0, 0, 0);

        public CloseShape(int shapeColor, float widthRatio, float heightRatio, boolean inverse) {
            this.shapeColor = shapeColor;
            this.widthRatio = widthRatio;
            this.heightRatio = heightRatio;
            this.inverse = inverse;
            // A cross in black on shapes brighter than 0.8, otherwise in white, so it stays
            // visible.
            boolean isBrightShape = DisplayUtil.getColorBrightness(shapeColor) > 0.8;
            this.crossColor = isBrightShape ? Color.BLACK : Color.WHITE;
        }

        public void draw(Canvas canvas, Paint paint) {
            paint.setColor(inverse ? crossColor : shapeColor);
            myRect.left = CLOSE_BUTTON_PADDING * widthRatio;
            myRect.top  = CLOSE_BUTTON_PADDING * heightRatio;
            // right equals width minus left, so the same inset applies on both sides. A 100 px
            // wide shape with wRatio 1.5 gets left 22.5 and right 77.5.
            myRect.right = myRect.left + getWidth() - myRect.left*2;
            myRect.bottom = myRect.top + getHeight() - myRect.top*2;
            float roundSizeX = 8 * widthRatio; // width
            float roundSizeY = 8 * heightRatio; // height
            float lineRoundWidth = 3 * widthRatio;
            // The bar length is the square's width minus 7/37 of it at each end; a 55 px square
            // gives margins of about 10.4 px.
            float lineMargin = myRect.width() * 7 / 37;
            canvas.drawRoundRect(myRect, roundSizeX, roundSizeY, paint);
            lineRect.set(myRect.left + lineMargin, myRect.top + myRect.height() / 2 - lineRoundWidth
                    , myRect.right - lineMargin, myRect.top + myRect.height() / 2 + lineRoundWidth);
            // Rotating 45 degrees and then -90 about the center draws the second bar at -45
            // degrees, at right angles to the first, which forms the X.
            canvas.rotate(45, getWidth() / 2f, getHeight() / 2f);
            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineRoundWidth, lineRoundWidth, paint);
            canvas.rotate(-90, getWidth() / 2f, getHeight() / 2f);
            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineRoundWidth, lineRoundWidth, paint);
        }
    }

    /**
     * The button is 67x67 reference units at (620, 177), over the top-right corner of the frame,
     * which spans x 60 to 661 and starts at y 205.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    Button createCloseButton(Context context, float wRatio, float hRatio, int dialogColor) {
        CloseShape pressShape = new CloseShape(dialogColor, wRatio, hRatio, true);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, new ShapeDrawable(pressShape));
        drawable.addState(StateSet.WILD_CARD, new ShapeDrawable(new CloseShape(dialogColor, wRatio, hRatio, false)));

        Button button = new Button(context);
        if(Build.VERSION.SDK_INT > 15) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(67 * wRatio), (int)(67 * hRatio));
        params.setMargins((int)(620 * wRatio), (int)(177 * hRatio), 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A white panel with a rounded border in the dialog color, 601x632 reference units at (60,
     * 205). Title, body and divider lines are added to the outer layout, not to this frame.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    RelativeLayout createDialogFrame(Context context, int color, float wRatio, float hRatio) {
        GradientDrawable frameDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM
                , new int[] { Color.WHITE, Color.WHITE});
        frameDrawable.setStroke((int)(3 * wRatio), color);
        frameDrawable.setCornerRadius(10 * wRatio);

        RelativeLayout frame = new RelativeLayout(context);
        if(Build.VERSION.SDK_INT > 15) {
            frame.setBackground(frameDrawable);
        } else {
            frame.setBackgroundDrawable(frameDrawable);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(601 * wRatio), (int)(632 * hRatio));
        params.setMargins((int)(60 * wRatio), (int)(205 * hRatio), 0, 0);
        frame.setLayoutParams(params);
        return frame;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    void addContentView(Context context, RelativeLayout layout, DialogInfo dialogInfo) {
        // Every position below is given in a 720x1280 reference frame and scaled on each axis. A
        // 1080x1920 display gives ratios of 1.5, so the frame's left margin of 60 becomes 90 px.
        int displayWidth  = DisplayUtil.getDisplayWidth(context);
        int displayHeight = DisplayUtil.getDisplayHeight(context);
        float widthRatio = ((float)displayWidth) / 720;
        float heightRatio = ((float)displayHeight) / 1280;

        // RelativeLayout draws children in the order they were added, so the frame goes first and
        // the X button added after it appears on top of its corner.
        RelativeLayout frame = createDialogFrame(context, dialogInfo.color, widthRatio, heightRatio);
        layout.addView(frame);

        Button closeButton = createCloseButton(context, widthRatio, heightRatio, dialogInfo.color);
        closeButton.setId(ID_CLOSE);
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);

        // This is a second button with ID_CLOSE, so it also goes through closeDialog. A Notice has
        // only this button, placed at x 212, which roughly centers its 295 width in 720. Other
        // types place it at 60 and the action button at 365, so the pair spans 60 to 660.
        LangResManager.MsgId msgId = getCloseMsgId(dialogInfo.dialogType);
        String closeText = LangResManager.getMessage(msgId);
        closeButton = createColorButton(context, widthRatio, heightRatio, closeText, Color.rgb(162, 162, 162), true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (295 * widthRatio), (int) (58 * heightRatio));
        if(dialogInfo.dialogType == DialogType.Notice) {
            params.setMargins((int) (212 * widthRatio), (int) (847 * heightRatio), 0, 0);
        } else {
            params.setMargins((int) (60 * widthRatio), (int) (847 * heightRatio), 0, 0);
        }
        closeButton.setLayoutParams(params);
        closeButton.setId(ID_CLOSE);
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);

        if(dialogInfo.dialogType != DialogType.Notice) {
            String actionName = getActionName(dialogInfo);
            Button actionButton = createColorButton(context, widthRatio, heightRatio, actionName, dialogInfo.color, false);
            params = new RelativeLayout.LayoutParams((int) (295 * widthRatio), (int) (58 * heightRatio));
            params.setMargins((int) (365 * widthRatio), (int) (847 * heightRatio), 0, 0);
            actionButton.setLayoutParams(params);
            actionButton.setId(ID_ACTION);
            actionButton.setOnClickListener(this);
            layout.addView(actionButton);
        }

        // 제목 폰트
        TextView titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * heightRatio);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setText(dialogInfo.title);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams((int) (542 * widthRatio), RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins((int) (93 * widthRatio), (int) (228 * heightRatio), 0, 0);
        layout.addView(titleTextView, textParams);

        int left = (int)(93 * widthRatio);
        int top = (int)(276 * heightRatio);
        // Adding 0.5 before the int cast rounds the one-unit height: 1.5 gives 2 px and 1.0 gives
        // 1 px. The second line sits right below the first for a two-tone divider.
        int lineHeight = (int) (1 * heightRatio + 0.5f);

        View line1 = new View(context);
        line1.setBackgroundColor(Color.rgb(161, 161, 161));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams((int)(542 * widthRatio), lineHeight);
        lineParams.setMargins(left, top, 0, 0);
        layout.addView(line1, lineParams);

        View line2 = new View(context);
        line2.setBackgroundColor(Color.rgb(216, 216, 216));
        lineParams = new RelativeLayout.LayoutParams((int)(542 * widthRatio), lineHeight);
        lineParams.setMargins(left, top + lineHeight, 0, 0);
        layout.addView(line2, lineParams);

        // Both branches fill the same 542x490 box at (93, 296), between the divider and the
        // buttons at 847.
        if(dialogInfo.contentFormat == ContentFormat.Html) {
            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);

            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams((int)(542 * widthRatio), (int)(490 * heightRatio));
            webParams.setMargins((int)(93 * widthRatio), (int)(296 * heightRatio), 0, 0);
            layout.addView(webView, webParams);

            String html;
            // The check is case-sensitive and only tries "<html" and "<HTML". Anything else is
            // treated as a fragment and wrapped in a page with zero margins, a device-width
            // viewport and a default 10pt gray text style.
            if(dialogInfo.content.contains("<html") || dialogInfo.content.contains("<HTML")) {
                // 완성된 HTML 문서는 그대로 사용
                html = dialogInfo.content;
            } else {
                html = "<!DOCTYPE html>" +
                        "<html><head>" +
                        "<meta name=\"HandheldFriendly\" content=\"true\"/>" +
                        "<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/>" +
                        "<style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; } </style>" +
                        "</head><body>" +
                        "<div style=\"font-size:10pt;color:#3d3d3d\">" + dialogInfo.content + "</div>" +
                        "</body></html>";
            }
            // Relative URLs in the content resolve against the base URL given here.
            webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
        } else {
            // Plain text scrolls inside a ScrollView when it is longer than the 490-unit box.
            ScrollView scrollView = new ScrollView(context);
            RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams((int)(542 * widthRatio), (int)(490 * heightRatio));
            scrollParam.setMargins((int)(93 * widthRatio), (int)(296 * heightRatio), 0, 0);
            layout.addView(scrollView, scrollParam);

            TextView contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * heightRatio);
            contentView.setTextColor(Color.rgb(61, 61, 61));
            String content = dialogInfo.content;
            contentView.setText(content);
            FrameLayout.LayoutParams contentParam;
            if(Build.VERSION.SDK_INT > 7) {
                contentParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                contentParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            scrollView.addView(contentView, contentParam);
        }
        // One LayoutParams is shared by the label and the checkbox so both are centered vertically
        // in the horizontal row.
        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        innerParams.gravity = Gravity.CENTER_VERTICAL;
        TextView checkTextView = new TextView(context);
        checkTextView.setText(LangResManager.getMessage(LangResManager.MsgId.NotToday));
        checkTextView.setTextColor(Color.WHITE);
        checkTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * heightRatio);
        checkTextView.setLayoutParams(innerParams);

        CheckBox checkBox = new CheckBox(context);
        checkBox.setChecked(false);
        // Ticking the box only sets todayBlockCheck; the block date is saved when the dialog is
        // dismissed, by any path.
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setLayoutParams(innerParams);

        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The row is centered horizontally, 925 reference units from the top, below the buttons.
        checkParams.setMargins(0, (int)(925 * heightRatio), 0, 0);
        LinearLayout checkLayout = new LinearLayout(context);
        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
        checkLayout.setLayoutParams(checkParams);
        checkLayout.addView(checkTextView);
        checkLayout.addView(checkBox);
        layout.addView(checkLayout);
    }

    /**
     * Returns an empty string for Notice and any other type; addContentView creates no action
     * button for Notice.
     */
    String getActionName(DialogInfo dialogInfo) {
        switch(dialogInfo.dialogType) {
            case WebLanding:
                return LangResManager.getMessage(LangResManager.MsgId.Open);
            case Update:
                return LangResManager.getMessage(LangResManager.MsgId.Update);
            case Download:
                return LangResManager.getMessage(LangResManager.MsgId.Download);
            case Review:
                return LangResManager.getMessage(LangResManager.MsgId.Review);
            default:
                return "";
        }
    }

    /**
     * Only "page" entries whose issuePage equals pointName are offered, in priority order; "start"
     * entries never match here. Each still passes through addDialog's filters and the queue limit.
     */
    void checkPoint(Activity activity, String pointName) {
        if(!configReady) {
            return;
        }
        int count = dialogList.size();
        for(int i = 0; i < count; i++) {
            DialogInfo dialogInfo = dialogList.get(i);
            if(dialogInfo.issuePoint.equals("page")) {
                if(pointName.equals(dialogInfo.issuePage)) {
                    addDialog(activity, dialogInfo);
                }
            }
        }
    }

    void updateServerConfigData(JSONObject configData) {
        if(!initialized) {
            return;
        }
        // Set to the null check first; the catch below sets it back to false if the config has no
        // usable "dialogs" array.
        configReady = configData != null;
        try {
            try {
                // A missing or non-integer field falls back to 0, so Update dialogs stay hidden,
                // but the rest of the config is still used.
                lastAppVersion = configData.getInt("last_app_version");
            } catch(Throwable t) {
                lastAppVersion = 0;
            }
            JSONArray dialogs = configData.getJSONArray("dialogs");
            updateDialogInfo(dialogs);
        } catch (Exception e) {
            // A null config or one without dialogs is not ready.
            configReady = false;
            e.printStackTrace();
            return;
        }
        // Only the first ready config after initUserDialog queues the start dialogs; later pushes
        // only replace the list used by checkPoint.
        if(configReady && !startDialogChecked) {
            startDialogChecked = true;
            fireEvent(EVT_ID_STARTED, null);
            // NO_DIALOG follows STARTED when the config held no usable entries; start dialogs are
            // then looked up but none are found.
            if(dialogList.size() == 0) {
                fireEvent(EVT_ID_NO_DIALOG, null);
            }
            DialogInfo[] startDialogs = findDialog("start");
            for(int i = 0; i < startDialogs.length; i++) {
                addDialog(mainActivity, startDialogs[i]);
            }
        }
    }

    /**
     * The page name is read before currentDialogInfo is cleared so the CLOSE event still names the
     * dialog. currentDialog is cleared before popupNext, which returns at once while it is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(!initialized) {
            return;
        }
        if(todayBlockCheck) {
            DLTime time = new DLTime();
            String key = currentDialogInfo.getBaseKey() + ":D";
            PrefUtil.setStrValue(mainActivity, key, time.toString());
        }
        String name = getIssuePageName(currentDialogInfo);
        currentDialogInfo = null;
        currentDialog = null;
        mainActivity.setRequestedOrientation(lastOrientation);
        fireEvent(EVT_ID_CLOSE, name);
        popupNext();
    }

    /**
     * Fires WILL_CLOSE and dismisses. CLOSE and the next dialog come from onDismiss. When no
     * dialog is open, nothing happens.
     */
    void closeDialog() {
        if(currentDialog != null) {
            fireEvent(EVT_ID_WILL_CLOSE, getIssuePageName(currentDialogInfo));
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Sets the text of the bottom close button: Close for WebLanding, Update and Review, Cancel
     * for Download and any other type, OK for Notice.
     */
    LangResManager.MsgId getCloseMsgId(DialogType dialogType) {
        switch(dialogType) {
            case WebLanding:
            case Update:
            case Review:
                return LangResManager.MsgId.Close;
            case Download:
                return LangResManager.MsgId.Cancel;
            case Notice:
                return LangResManager.MsgId.OK;
            default:
                return LangResManager.MsgId.Cancel;
        }
    }

    /**
     * A successful action empties the queue before dismissing, so onDismiss still fires CLOSE but
     * popupNext finds nothing to show. A failed action returns false and leaves the dialog open.
     * Notice has no action button and does not reach the inner switch.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case ID_CLOSE:
                closeDialog();
                break;
            case ID_ACTION: {
                boolean remOthers = false;
                switch(currentDialogInfo.dialogType) {
                    case WebLanding:
                        remOthers = actionWebLanding();
                        break;
                    case Update:
                        remOthers = actionUpdate();
                        break;
                    case Download:
                        remOthers = actionDownload();
                        break;
                    case Review:
                        remOthers = actionReview();
                        break;
                }
                if(remOthers) {
                    waitingDialogs.clear();
                    currentDialog.dismiss();
		    currentDialog = null;
                }
            } break;
        }
    }

    /**
     * A landing that contains "://" is opened as given. Otherwise the market details page of this
     * app's package is used. When the launch throws and the landing uses the scheme checked below,
     * a toast is shown and false keeps the dialog open.
     */
    boolean actionUpdate() {
        String marketUrl;
        if(currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.contains("://")) {
            marketUrl = currentDialogInfo.dialogLanding;
        } else {
            marketUrl = "market://details?id=" + mainActivity.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mainActivity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if(currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://")) {
            Toast.makeText(mainActivity, LangResManager.getMessage(LangResManager.MsgId.NoTStore), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Uses the same URL choice and fallback toast as actionUpdate.
     */
    boolean actionReview() {
        String marketUrl;
        if(currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.contains("://")) {
            marketUrl = currentDialogInfo.dialogLanding;
        } else {
            marketUrl = "market://details?id=" + mainActivity.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mainActivity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if(currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://")) {
            Toast.makeText(mainActivity, LangResManager.getMessage(LangResManager.MsgId.NoTStore), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Opens the landing URL as given, with no fallback URL and no toast when the launch fails.
     */
    boolean actionWebLanding() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mainActivity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the landing URL as given. The toast is shown only when the launch fails and the
     * landing uses the checked scheme.
     */
    boolean actionDownload() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mainActivity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if(currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://")) {
            Toast.makeText(mainActivity, LangResManager.getMessage(LangResManager.MsgId.NoTStore), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        todayBlockCheck = isChecked;
    }

    /**
     * Looks up a public handleDialogEvent(Integer, Object) on the listener and caches it. eventId
     * is boxed to Integer when invoked. A failed lookup leaves the cache null, so the next event
     * tries again. Exceptions thrown by the listener are printed and never reach the dialog code.
     */
    void fireEvent(int eventId, Object param) {
        if(dialogListener == null) {
            return;
        }

        if(eventFireMethod == null) {
            try {
                eventFireMethod = dialogListener.getClass().getMethod("handleDialogEvent", Integer.class, Object.class);
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
        }
        try {
            eventFireMethod.invoke(dialogListener, eventId, param);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Back-key cancel goes through closeDialog so WILL_CLOSE fires, the same as for a close
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        closeDialog();
    }
}
