/*
 * Runs the floating recording control: a draggable center window plus a radial menu of three
 * buttons whose icons, clicks and visibility follow the state reported by the record service.
 * getInstance builds one shared manager on the application context and creates the window and menu
 * without showing them. The first showWindow call, reached through restoreState, registers the
 * record, time and screenshot listeners, and destroy removes them and clears the shared instance.
 * Service callbacks are moved to the main thread, where they refresh the buttons, collapse the
 * menu and ask GlobalFloatWindowManager to show or hide the window. An inner timer fades, shrinks
 * and docks the window after a few idle seconds, and a drag handler saves the position and blocks
 * most dragging unless the recorder is ready.
 */
package com.zensavan.floatingwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zensavan.Analytics;
import com.zensavan.HomeFragment;
import com.zensavan.R;
import com.zensavan.RecordService;
import com.zensavan.RecorderLauncher;
import com.zensavan.config.DurecConfig;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.floatingwindow.menu.FloatingActionMenu;
import com.zensavan.floatingwindow.menu.MenuBehavior;
import com.zensavan.floatingwindow.menu.MenuStateListener;
import com.zensavan.floatingwindow.menu.item.DefaultMenuItemView;
import com.zensavan.floatingwindow.other.NoSpaceDialog;
import com.zensavan.floatingwindow.other.WarningDialog;
import com.zensavan.floatingwindow.screenshot.ScreenshotManager;
import com.zensavan.floatingwindow.center.CenterFloatingWindow;
import com.zensavan.permission.SystemUiCrashChecker;
import com.zensavan.scene.result.RecordResultActivity;
import com.zensavan.theme.ThemeResourceManager;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.CurrentAppUtil;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.UsageAccessUtils;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowManager {
    /**
     * Lazily created shared instance; built under a class lock in getInstance and set back to null
     * in destroy, after which getInstance builds a fresh manager.
     */
    private static FloatingWindowManager instance = null;

    /**
     * Always an application context, because getInstance passes getApplicationContext(), so the
     * manager does not hold on to an activity.
     */
    private final Context context;

    private ThemeResourceManager skinManager;

    /**
     * Null until the first showWindow and again after destroy. Many methods treat null as "not
     * started": getRecordState reports 1, setMenuExpanded does nothing, and the click handlers
     * restart the app instead of acting.
     */
    private volatile RecordService recordService = null;

    /**
     * The most recent delayed relayout posted on an orientation change; kept so that a newer
     * change can cancel one that has not run yet.
     */
    private PendingWindowLayout pendingLayout;

    /**
     * Reused Point returned by getWindowPosition; each call overwrites its fields rather than
     * allocating.
     */
    private Point position;

    private ImageView recordIcon;

    /**
     * Main item of the menu; refreshButtons swaps its icon (recordIcon) between start, pause and
     * continue.
     */
    private DefaultMenuItemView recordButton;

    /**
     * Content of the second menu button; refreshButtons switches it between the videos and stop
     * looks.
     */
    private VideosOrStopView videoOrStopView;

    private DefaultMenuItemView videoButton;

    private ImageView toolsIcon;

    private DefaultMenuItemView toolsButton;

    /**
     * Created in the first showWindow, so it is null before that and every use checks it first.
     */
    private AutoHideTimer autoHideTimer;

    private CenterFloatingWindow windowView;

    private FloatingActionMenu actionMenu;

    /**
     * Kept so that setMenuExpanded can hide the main record item and later put it back at index 0.
     */
    private FloatingActionMenu.MenuItemConfig mainItemConfig;

    /**
     * Assigned in showWindow, where floatCallback is registered on it; destroy unregisters the
     * callback and clears it.
     */
    private volatile ScreenshotManager windowHelper;

    /**
     * Dismisses float window type 2 when a capture starts and shows it again when the capture
     * ends. The field is static, so every manager instance registers the same listener object.
     */
    private static ScreenshotManager.ScreenshotListener floatCallback = new ScreenshotManager.ScreenshotListener() {
        @Override
        public void onCaptureStart(Context context) {
            GlobalFloatWindowManager.dismiss(2);
        }

        @Override
        public void onCaptureEnd(Context context) {
            GlobalFloatWindowManager.show(context, 2, null);
        }
    };

    /**
     * Shared click handler for the three sub-buttons. It drops the click when the service is
     * missing (ensureRecordService has then already restarted the app) or while the menu is
     * animating, so taps during opening or closing have no effect.
     */
    private View.OnClickListener subButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ensureRecordService()) {
                return;
            }
            if(actionMenu.isMenuAnimating()){
                return;
            }

            if (v == recordButton) {
                onRecordButtonClick();
            } else if (v == videoButton) {
                onVideoButtonClick();
            } else if (v == toolsButton) {
                onToolsButtonClick();
            }
            // Passing false restarts the idle countdown and restores full opacity, so a tap delays
            // the next fade.
            setAutoHideEnabled(false);
        }
    };

    /**
     * A tap on the center window closes the menu if it is open. Otherwise it restores full size,
     * moves the window off the edge if needed and opens the menu.
     */
    private View.OnClickListener mainButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!windowView.isClickEnabled()){
                return;
            }
            if(actionMenu.isMenuAnimating()){
                return;
            }

            if (isMenuOpen()) {
                actionMenu.close(true);
            } else {
                if (windowView.isLittleViewShown()) {
                    windowView.restoreFullSize();
                }
                // Clicks stay disabled until the snapToEdgeThen callback runs, so a second tap
                // during the move or opening is rejected by the isClickEnabled check above.
                windowView.setClickEnabled(false);
                snapToEdgeThen(true, new Runnable() {
                    @Override
                    public void run() {
                        windowView.setClickEnabled(true);
                    }
                });
            }
            setAutoHideEnabled(false);
            // Runs on both branches, so closing the menu also leaves the window at full size.
            windowView.restoreFullSize();
        }
    };

    /**
     * Pushes each elapsed-time update into the window display. It is registered in the first
     * showWindow and removed in destroy.
     */
    RecordService.TimeListener timeListener = new RecordService.TimeListener() {
        @Override
        public void onTimeUpdate(long timeMills) {
            windowView.updateTime(timeMills, false);
        }
    };

    /**
     * Record lifecycle listener. Most callbacks post their view work to the main thread and end
     * with refreshButtons(6), which combines flags 2 and 4, so all three buttons match the new
     * state.
     */
    RecordService.RecordListener stateListener = new RecordService.RecordListener() {
        // Stores the apps that were in the foreground around the recording with the output file.
        private void saveAttachInfo(final long duration, final String outputFile) {
            // Runs on a worker thread because it queries usage data; the results are written
            // through FileAttachInfoManager keyed by the output file path.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    Context context = AppContextHolder.getContext();

                    FloatingWindowManager wm = FloatingWindowManager.this;
                    // The duration is cast to int and used as the look-back window for class
                    // names.
                    List<String> classes = FloatingWindowManager.this.getRecentForegroundNames((int)duration, false);
                    String firstAct = "";
                    String lastAct = "";

                    StringBuilder actBuilder = new StringBuilder();
                    if(classes.size() > 0) {
                        Iterator actIt = classes.iterator();
                        while(actIt.hasNext()) {
                            actBuilder.append((String)actIt.next() + "->");
                        }
                    }

                    // Package names are collected over the duration plus 10000 in the same unit,
                    // which reaches a little before the recording started.
                    List<String> packages = wm.getRecentForegroundNames((int)duration + 10000, true);
                    // firstAct becomes the first entry that is not this app's package, and lastAct
                    // the last such entry. Example: [own, A, B, own] gives firstAct A and lastAct
                    // B. An empty list leaves both as "".
                    for(int i = 0; i < packages.size();i++){
                        firstAct = (String) packages.get(i);
                        if (FloatingWindowManager.this.context.getApplicationInfo().packageName.equalsIgnoreCase(firstAct)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    for(int i = packages.size() -1 ; i >=0; i--){
                        lastAct = (String) packages.get(i);
                        if (FloatingWindowManager.this.context.getApplicationInfo().packageName.equalsIgnoreCase(lastAct)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    // The info is written only when at least one name was found. Both keys are
                    // written together, so one of them may be stored as "".
                    if (!TextUtils.isEmpty(firstAct) || !TextUtils.isEmpty(lastAct)) {
                        FileAttachInfoManager.getInstance(context).putInfo(outputFile, "attach_app_first", firstAct);
                        FileAttachInfoManager.getInstance(context).putInfo(outputFile, "attach_app_last", lastAct);
                    }
                }
            });
        }

        @Override
        public void onRecordPrepare() {

        }

        // The paused flag is cleared right away on the calling thread. The view work is posted to
        // the main thread and checks again that the service still exists.
        @Override
        public void onRecordStart() {
            RecordFlags.paused = false;
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (ensureRecordService()) {
                        return;
                    }

                    setMenuExpanded(true);
                    windowView.resetTime();
                    // With isSfwwrEnabled the window type 2 is shown again with shape true.
                    // Otherwise pauseUpdates dismisses the window and stops the idle timer while
                    // recording.
                    if (DurecConfig.getInstance(context).isSfwwrEnabled()) {
                        startRecordAction();
                    } else {
                        pauseUpdates();
                    }
                    refreshButtons(6);
                }
            });

            // Not posted, so it runs on whatever thread delivers onRecordStart.
            SystemUiCrashChecker.clearAlertShown();
        }

        @Override
        public void onRecordPause() {
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    startRecordAction();
                    refreshButtons(6);
                }
            });
        }

        @Override
        public void onRecordResume() {
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Any open menu is closed before the window is shown again or hidden,
                    // depending on isSfwwrEnabled, as in onRecordStart.
                    if (actionMenu.isOpen()) {
                        actionMenu.close(false);
                    }
                    if (DurecConfig.getInstance(context).isSfwwrEnabled()) {
                        startRecordAction();
                    } else {
                        pauseUpdates();
                    }
                    refreshButtons(6);
                }
            });
        }

        @Override
        public void onRecordCancel() {
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // setMenuExpanded(false) puts the main record item back, but only when the
                    // service reports that it is not recording.
                    setMenuExpanded(false);
                    startRecordAction();
                    refreshButtons(6);
                }
            });
        }

        @Override
        public void onRecordStop(int stopReason, String filename, final long duration, Exception e) {
            // May arrive on a non-UI thread, so the lambda moves all handling to the main thread.
            ThreadHelper.runOnMain(() -> handleRecordStop(filename, e, stopReason, duration));
        }

        // The UI is reset first. Then the outcome is chosen: an exception leads to the error path,
        // otherwise a non-empty filename leads to success, and neither gives a toast saying the
        // file is missing.
        private void handleRecordStop(String filename, Exception e, int stopReason, long duration) {
            setMenuExpanded(false);
            startRecordAction();
            refreshButtons(6);

            boolean hasPath = !TextUtils.isEmpty(filename);
            if (e != null) {
                onRecordError(e, hasPath);
            } else if (hasPath) {
                onRecordSuccess(stopReason, filename, duration);
            } else {
                ToastUtil.showLongToast(context,context.getString(R.string.durec_floatbutton_record_file_null));
            }
        }

        // Stores the attach info in the background, reports success, shows a notice for the listed
        // stop reasons, and then always opens the result screen with the file. Any other reason
        // shows no extra notice.
        private void onRecordSuccess(int stopReason, String filename, long duration) {
            saveAttachInfo(duration, filename);
            Analytics.getInstance().report("recoder_video_sucess");
            // Stop reasons: 1 timeout, 2 low space, 5 screen off, 7 low power
            if (stopReason == 1) {
                showToast(R.string.durec_stop_timeout);
            } else if (stopReason == 2) {
                showNoSpaceDialog();
            } else if (stopReason == 5) {
                showScreenOffToastOnUnlock();
            } else if (stopReason == 7) {
                showLowPowerDialog(R.string.durec_low_power_to_stop_record);
            }

            RecordResultActivity.start(context, filename);
        }

        private void onRecordError(Exception e, boolean hasPath) {
            // A too-large file is detected on the exception itself or on its direct cause only,
            // one level deep. The message is formatted with "4GB".
            if (e instanceof ExceptionUtil.FileTooLargeException
                    || ((e.getCause() != null) && (e.getCause() instanceof ExceptionUtil.FileTooLargeException))) {
                new WarningDialog(context, context.getString(R.string.durec_record_file_too_large_dialog_msg, "4GB"))
                        .setTitle("录制文件过大提示")
                        .show();
            } else if (hasPath) {
                new WarningDialog(context, context
                        .getString(R.string.durec_record_error_msg_of_succeed_save_file))
                        .setTitle("录制失败")
                        .show();
            } else {
                // Starts from the generic stop-error text. It switches to the camera-permission
                // text when an IOException message, lowercased, contains "permission", or when any
                // message contains "error_file_not_exist". Example: IOException("Permission
                // denied") becomes "permission denied", which matches. A null or empty message
                // keeps the generic text.
                String msg = context.getString(R.string.durec_stop_record_error);
                String stopMessage = e.getMessage();
                if (!TextUtils.isEmpty(stopMessage)) {
                    stopMessage = stopMessage.toLowerCase();
                    String appName = context.getString(R.string.app_name);
                    if (e instanceof IOException && stopMessage.contains("permission")) {
                        msg = context.getString(R.string.durec_need_camera_permission, appName);
                    } else if (stopMessage.contains("error_file_not_exist")) {
                        msg = context.getString(R.string.durec_need_camera_permission, appName);
                    }
                }
                showToast(msg);
            }
        }

        // Shows the screen-off notice once the user unlocks the device.
        private void showScreenOffToastOnUnlock() {
            // A new receiver is registered for each screen-off stop and unregisters itself after
            // the first user-present broadcast, so the toast shows once, when the device is next
            // unlocked.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(new BroadcastReceiver() {
                                         @Override
                                         public void onReceive(Context context, Intent intent) {
                                             if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                                                 showToast(R.string.durec_drec_stop_record_for_screen_off);
                                                 // Uses the outer field because the onReceive
                                                 // parameter named context shadows it.
                                                 FloatingWindowManager.this.context.unregisterReceiver(this);
                                             }
                                         }
                                     }
                    , intentFilter);
        }

        private void showToast(int stringRes) {
            showToast(context.getString(stringRes));
        }

        private void showToast(String msg) {
            ToastUtil.showToast(context, msg);
        }

        private void showNoSpaceDialog() {
            new NoSpaceDialog(context).show();
        }

        private void showLowPowerDialog(int stringRes) {
            new WarningDialog(context, stringRes)
                    .setTitle("低电量提示")
                    .show();
        }

        // Shows the window again with shape true whatever audioRecordStatus is.
        @Override
        public void onRecordPrepareEnd(int audioRecordStatus) {
            startRecordAction();
        }

        @Override
        public void onRecorderBooting() {
            // Do nothing.
        }

        @Override
        public void onCountDownStart() {
            // Hides the window and stops the idle timer while the countdown runs.
            pauseUpdates();
        }

        // Does nothing until the window exists. Otherwise it schedules a relayout and closes the
        // menu at once.
        @Override
        public void onOrientationChanged(int newOrientation) {
            RecorderLog.logInfo("FloatingWindowManager", "orientation changed");
            if (windowView != null) {
                relayoutForOrientation();

                actionMenu.close(false);
            }
        }

        // The target is the right edge at half height: x = screen width − window width, y = screen
        // height / 2. Example: 1080 wide, window 150 and height 2340 give (930, 1170). It only
        // acts when the window and its content are shown. It hides the window, cancels any earlier
        // pending layout and posts a new one after 500 ms, so several quick rotations leave only
        // the last one to run.
        private void relayoutForOrientation() {
            final int windowWidth = FloatingWindowUtils.getScreenWidth(context)
                    - windowView.getWidth();
            final int windowHeight = FloatingWindowUtils
                    .getScreenHeight(context) * 1 / 2;
            if (windowView.isShowing() && windowView.isContentShown()) {
                windowView.setWindowVisibility(View.INVISIBLE);

                if (pendingLayout != null) {
                    pendingLayout.cancel();
                }
                pendingLayout = new PendingWindowLayout(windowWidth, windowHeight);
                ThreadHelper.postDelayed(pendingLayout, 500L);
            }
        }
    };

    /**
     * Builds the window and menu at once, but nothing is visible until showWindow runs.
     */
    private FloatingWindowManager(Context context) {
        this.context = context;
        skinManager = ThemeResourceManager.getInstance();
        initialize();
    }

    /**
     * Double-checked creation under the class lock. Only the first caller's context is used,
     * reduced to its application context, and later context arguments are ignored.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatingWindowManager.class) {
                if (instance == null) {
                    instance = new FloatingWindowManager(
                            context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Reads "open_menu" (default false) and "shape" (default true). A null bundle therefore shows
     * the window with the menu closed and at full size.
     */
    public void restoreState(Bundle state) {
        boolean menuOpen = false;
        boolean origin = true;
        if (state != null) {
            menuOpen = state.getBoolean("open_menu", false);
            origin = state.getBoolean("shape", true);
        }
        applyWindowState(menuOpen, origin);
    }

    private void applyWindowState(boolean menuOpen, boolean origin) {
        showWindow(menuOpen, origin);
    }

    private boolean isWindowShown() {
        return windowView.isShowing();
    }

    /**
     * True only when the window is showing and its content is shown.
     */
    public boolean isRecordingActive() {
        return isWindowShown() && windowView.isContentShown();
    }

    public boolean isMenuOpen() {
        return actionMenu.isOpen();
    }


    /**
     * Hides the window through the launcher and sets the config flag through setIuvq(true).
     */
    private void markWindowHidden() {
        RecorderLauncher.hideFloatingWindow();
        DurecConfig.getInstance(context).setIuvq(true);
    }

    private void initialize() {
        createWindowView();
        buildMenu();
    }

    /**
     * The window starts invisible. The same drag handler is initialised with the window, attached
     * to it and set as its drag callback.
     */
    private void createWindowView() {
        windowView = new CenterFloatingWindow(context);

        windowView.setContentClickListener(mainButtonClick);
        WindowDragHandler dragCallback = null;
        dragCallback = new WindowDragHandler();
        dragCallback.init(context, windowView);
        dragCallback.attach(windowView);
        windowView.setDragCallback(dragCallback);

        windowView.setWindowVisibility(View.INVISIBLE);
    }

    /**
     * All three sub-buttons come from one builder that shares the size and background. Record and
     * video use the content margin, and tools uses the toolbox margin. Each icon and background is
     * also registered with the skin manager so a theme change can re-apply it. The record button
     * becomes the main item. The initial angles come from getSubButtonAngles(1), and
     * updateMenuAngles recomputes them later from the dock position.
     */
    private void buildMenu() {
        Resources res = context.getResources();
        int size = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        DefaultMenuItemView.Builder builder = new DefaultMenuItemView.Builder(
                context);
        builder.setBackground(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_sub_button_bg_selector))
                .setLayoutParams(params);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = res
                .getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
        contentParams.setMargins(margin, margin, margin, margin);

        recordIcon = new ImageView(context);
        videoOrStopView = new VideosOrStopView(context);
        toolsIcon = new ImageView(context);
        recordIcon.setImageResource(R.drawable.durec_float_rec_start_selector);
        toolsIcon.setImageResource(R.drawable.durec_float_tools_selector);

        skinManager.addSkinAttr(context, recordIcon, "src",
                R.drawable.durec_float_rec_start_selector);
        skinManager.addSkinAttr(context, toolsIcon, "src",
                R.drawable.durec_float_tools_selector);

        // The builder is reused: each setContentView replaces the content before build, so each
        // button gets its own view.
        recordButton = builder.setContentView(recordIcon,
                contentParams).build();

        videoButton = builder.setContentView(videoOrStopView,
                contentParams).build();

        FrameLayout.LayoutParams t_ContentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        int t_Margin = res
                .getDimensionPixelSize(R.dimen.durec_sub_action_button_content_toolbox_margin);
        t_ContentParams.setMargins(t_Margin, t_Margin, t_Margin, t_Margin);
        toolsButton = builder.setContentView(toolsIcon,
                t_ContentParams).build();

        recordButton.setOnClickListener(subButtonClick);
        recordButton.setId(R.id.float_window_record_button_id);
        videoButton.setOnClickListener(subButtonClick);
        videoButton.setId(R.id.float_window_video_button_id);
        toolsButton.setOnClickListener(subButtonClick);
        toolsButton.setId(R.id.float_window_tools_button_id);

        // The background is set again on each built button and then registered for theme changes.
        recordButton
                .setBackground(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_sub_button_bg_selector));
        skinManager.addSkinAttr(context, recordButton, "background",
                R.drawable.durec_float_sub_button_bg_selector);

        toolsButton
                .setBackground(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_sub_button_bg_selector));
        skinManager.addSkinAttr(context, toolsButton, "background",
                R.drawable.durec_float_sub_button_bg_selector);

        videoButton
                .setBackground(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_sub_button_bg_selector));
        skinManager.addSkinAttr(context, videoButton, "background",
                R.drawable.durec_float_sub_button_bg_selector);

        int[] angles = FloatingWindowUtils
                .getSubButtonAngles(1);

        // Sized from the record button's layout params, which both come from
        // durec_sub_action_button_size.
        mainItemConfig = new FloatingActionMenu.MenuItemConfig(
                recordButton, recordButton.getLayoutParams().width, recordButton.getLayoutParams().height);

        actionMenu = new FloatingActionMenu.FloatingActionMenuBuilder(context)
                .addMainItem(mainItemConfig)
                .addItem(videoButton, videoButton.getLayoutParams().width, videoButton.getLayoutParams().height)
                .addItem(toolsButton, toolsButton.getLayoutParams().width, toolsButton.getLayoutParams().height)
                .setStartAngle(angles[0])
                .setEndAngle(angles[1])
                .setStateListener(new MenuStateListener() {
                    // Re-enables clicks, shows the guide anchored on the record button, and
                    // reports the state as "isRecording" for 5, "isPaused" for 6 and "normal" for
                    // anything else.
                    @Override
                    public void onMenuOpened() {
                        RecorderLog.logInfo("FloatingWindowManager", "menu opened");
                        windowView.setClickEnabled(true);
                        windowView.setMenuOpen(true);
                        videoOrStopView.onMenuOpened();
                        FloatingGuideManager.show(context, new FloatingGuideManager.ViewProvider() {
                            @Override
                            public View getView() {
                                // 引导页与录屏按钮绑定
                                return recordButton;
                            }
                        });
                        if(getRecordState() == 5) {
                            reportMenuOpen("isRecording");
                        } else if(getRecordState() == 6) {
                            reportMenuOpen("isPaused");
                        } else {
                            reportMenuOpen("normal");
                        }
                    }

                    // Clicks are disabled while the menu is opening or closing and are enabled
                    // again in onMenuOpened or onMenuClosed.
                    @Override
                    public void onMenuOpening() {
                        RecorderLog.logInfo("FloatingWindowManager", "menu opening");
                        windowView.setClickEnabled(false);
                    }

                    @Override
                    public void onMenuClosed() {
                        RecorderLog.logInfo("FloatingWindowManager", "menu closed");
                        windowView.setClickEnabled(true);
                        windowView.setMenuOpen(false);
                        videoOrStopView.onMenuClosed();
                        FloatingGuideManager.dismiss();
                    }

                    @Override
                    public void onMenuClosing() {
                        RecorderLog.logInfo("FloatingWindowManager", "menu closing");
                        windowView.setClickEnabled(false);
                    }
                })
                .setBehavior(new MenuBehavior(windowView))
                .build();
    }

    /**
     * If building the JSON fails, the trace is printed and nothing is reported.
     */
    private void reportMenuOpen(String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("menuOpen", type);
            Analytics.getInstance().report("recoder_flow_window_menu_open", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the service exists. While not recording, expanded=true hides the main
     * record item and false shows it again at index 0. While recording, neither value changes the
     * menu.
     */
    public void setMenuExpanded(boolean expanded) {
        if (recordService == null) {
            return;
        }
        boolean recording = recordService.isRecording();
        if (expanded) {
            if (!recording) {
                actionMenu.hideItem(mainItemConfig);
            }
        } else {
            if (!recording) {
                actionMenu.showItem(0, mainItemConfig);
            }
        }
    }

    /**
     * The first call, with the service still null, does the setup: it gets and tags the service,
     * registers both listeners, creates the idle timer, places and shows the window, and either
     * snaps and opens the menu or just makes the window visible. It then registers for screenshots
     * and refreshes all buttons; origin is not used on this path. Later calls only re-centre the
     * menu, sync the time, apply full or shrunk size from origin and, when the window is showing,
     * restart the timer and open the menu if asked.
     */
    private void showWindow(boolean forceMenuOpen, boolean origin) {
        if (recordService == null) {
            recordService = RecordService.getInstance(context);
            recordService.setTag("window_record");
            recordService.addListener(stateListener);
            recordService.addTimeListener(timeListener);

            autoHideTimer = new AutoHideTimer();

            // Uses the saved position, or a default when none is stored.
            Point pos = getWindowPosition();
            updateWindowLayout(pos.x, pos.y);

            if (forceMenuOpen) {
                snapToEdge();
            } else {
                windowView.setWindowVisibility(View.VISIBLE);
                windowView.setClickEnabled(true);
            }

            windowHelper = ScreenshotManager.getInstance(context);
            windowHelper.addListener(floatCallback);

            refreshButtons(6);
        } else {
            actionMenu.setCenter(windowView.getX(), windowView.getY());
            windowView.updateTime(recordService.getRecordTime(), true);

            if (origin) {
                windowView.restoreFullSize();
            } else {
                windowView.shrinkToEdge();
            }
            if (isWindowShown()) {
                setAutoHideEnabled(false);
                // An open request is skipped while the menu is animating, which avoids starting a
                // second animation.
                if (forceMenuOpen && !actionMenu.isMenuAnimating()) {
                    snapToEdge();
                }
            }
        }
    }

    /**
     * The saved position is used only when both coordinates are non-negative. Otherwise x =
     * display width − window width and y = half the screen height. Example: saved (-1, 400) falls
     * back to the default, because x is negative.
     */
    private Point getWindowPosition() {
        if (position == null) {
            position = new Point();
        }
        Pair<Integer, Integer> pos = loadWindowPosition();
        if (pos.first < 0 || pos.second < 0) {
            position.x = windowView.getDisplayWidth() - windowView.getWidth();
            position.y = FloatingWindowUtils.getScreenHeight(context) / 2;
        } else {
            position.x = pos.first;
            position.y = pos.second;
        }
        return position;
    }


    /**
     * Dismisses the window, closes and detaches the menu, and stops the ticks. The service
     * listeners stay registered, so later record events still reach this manager.
     */
    public void pauseUpdates() {
        releaseViews();

        if (autoHideTimer != null) {
            autoHideTimer.stop();
        }
    }

    /**
     * Order: stop ticks, detach the record listeners and clear the service, unregister the
     * screenshot callback, release the views, clear the shared instance, then set the config flag
     * through setLgfss(true).
     */
    public void destroy() {
        if (autoHideTimer != null) {
            autoHideTimer.stop();
        }
        if (recordService != null) {
            recordService.removeTimeListener(timeListener);
            recordService.removeListener(stateListener);
            recordService = null;
        }
        if (windowHelper != null) {
            windowHelper.removeListener(floatCallback);
            windowHelper = null;
        }
        releaseViews();

        synchronized (FloatingWindowManager.class) {
            if (instance != null) {
                instance = null;
            }
        }
        DurecConfig.getInstance(context).setLgfss(true);
    }

    private void releaseViews() {
        if (windowView != null) {
            windowView.dismiss();
        }
        if (actionMenu != null) {
            actionMenu.close(false);
            actionMenu.detach();
        }
    }

    /**
     * An x of -1 keeps the current position. The menu center is only moved while the window is not
     * showing. The window is then shown as a square of durec_float_center_size and faded to full
     * alpha over 400 ms. Clicks are disabled during the fade only if they were enabled before, and
     * they are restored at its end. Finally the idle timer restarts.
     */
    private void updateWindowLayout(int windowRight, int windowBottom) {
        if (windowView != null) {
            if (!windowView.isShowing()) {
                // Update action menu centerX and centerY.
                actionMenu.setCenter(windowRight, windowBottom);
            }

            if (windowRight != -1) {
                windowView.setPosition(windowRight, windowBottom);
            }
            windowView.show();
            int size = context.getResources().getDimensionPixelSize(
                    R.dimen.durec_float_center_size);
            windowView.setWidth(size);
            windowView.setHeight(size);
            windowView.refresh();
            final boolean windowClickable = windowView.isClickEnabled();
            if (windowClickable) {
                windowView.setClickEnabled(false);
            }
            windowView.animateWindow().alpha(1.0f).setDuration(400L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (windowClickable) {
                                windowView.setClickEnabled(true);
                            }
                        }
                    }).start();
        }

        if (autoHideTimer != null) {
            autoHideTimer.restart();
        }
    }

    /**
     * Asks GlobalFloatWindowManager to show window type 2 with "shape" true, the same key
     * restoreState reads; startRecordWithoutShape sends false.
     */
    private void startRecordAction() {
        Bundle args = new Bundle();
        args.putBoolean("shape", true);
        GlobalFloatWindowManager.show(context,
                2, args);
    }

    private void startRecordWithoutShape() {
        Bundle args = new Bundle();
        args.putBoolean("shape", false);
        GlobalFloatWindowManager.show(context,
                2, args);
    }

    // States: 1 ready, 2 booting, 5 recording, 6 paused
    private int getRecordState() {
        if (recordService == null) {
            return 1;
        }
        return recordService.getState();
    }

    /**
     * State 1 or 2 starts recording, 5 pauses and 6 resumes. Each reports the action and closes
     * the menu. Any other state does nothing.
     */
    private void onRecordButtonClick() {
        if (ensureRecordService()) {
            return;
        }
        int state = getRecordState();
        if (state == 1 || state == 2) {
            recordService.startRecord();
            Analytics.getInstance().report("flow_window_menu_first_action", "startRecord");
            toggleMenu(true);
        } else if (state == 5) {
            recordService.pauseRecord();
            Analytics.getInstance().report("flow_window_menu_first_action", "pauseRecord");
            toggleMenu(true);
        } else if (state == 6) {
            recordService.resumeRecord();
            Analytics.getInstance().report("flow_window_menu_first_action", "resumeRecord");
            toggleMenu(true);
        }
    }

    /**
     * With usage access it returns recent foreground packages when the flag is true, and recent
     * classes when it is false, over startPastTime. Without access it returns a list holding at
     * most the current foreground package, so callers always get a list.
     */
    private List<String> getRecentForegroundNames(int startPastTime, boolean isForegroundActivity) {
        List<String> activityNames = null;
        if(UsageAccessUtils.hasUsageAccess(this.context)) {
            if(isForegroundActivity) {
                activityNames = UsageAccessUtils.getRecentForegroundPackages(this.context, startPastTime);
            } else {
                activityNames = UsageAccessUtils.getRecentForegroundClasses(this.context, startPastTime);
            }
        } else {
            Context app = AppContextHolder.getContext();
            String packageName = CurrentAppUtil.getForegroundPackage(app);
            activityNames = new ArrayList<>(1);
            if(packageName != null) {
                activityNames.add(packageName);
            }
        }
        return activityNames;
    }

    /**
     * In state 1 this opens the local-videos tab. In every other state, including booting and
     * paused, it stops the recording, matching the stop icon refreshButtons shows there.
     */
    private void onVideoButtonClick() {
        if (ensureRecordService()) {
            return;
        }
        if (getRecordState() == 1) {
            HomeFragment.launchHomeTab(context, "localVideos");
            Analytics.getInstance().report("flow_window_menu_second_action", "goVideoPage");
            toggleMenu(true);
        } else {
            recordService.stopRecord();
            Analytics.getInstance().report("flow_window_menu_second_action", "stopRecord");
            toggleMenu(true);
        }
    }

    /**
     * While recording (5) this opens the local-videos tab. In all other states it opens settings.
     */
    private void onToolsButtonClick() {
        if (ensureRecordService()) {
            return;
        }
        if (getRecordState() == 5) {
            HomeFragment.launchHomeTab(context,
                    "localVideos");
            Analytics.getInstance().report("flow_window_menu_third_action", "goVideoPage");
            toggleMenu(true);
        } else {
            HomeFragment.launchHomeTab(context,
                    "settings");
            Analytics.getInstance().report("flow_window_menu_third_action",
                    "goSettingPage");
            toggleMenu(true);
        }
    }

    // Flag 2 refreshes the record button, flag 4 the video and tools buttons.
    private void refreshButtons(int buttonFlag) {
        // The timer text is refreshed whenever the service exists, whatever the flags. For the
        // record button, 5 shows the pause icon without blinking, 1 shows the start icon in icon
        // mode, and 6 shows the continue icon blinking. State 2 leaves it unchanged. Old skin
        // attributes are removed first, so only one "src" mapping stays registered.
        int state = getRecordState();

        if (recordService != null) {
            // Update timer
            long duration = recordService.getRecordTime();
            windowView.updateTime(duration, true);
        }

        if ((buttonFlag & 2) == 2) {
            if (state == 5) {
                skinManager.removeSkinAttrs(recordIcon);
                skinManager.addSkinAttr(context, recordIcon, "src", R.drawable.durec_float_rec_pause_selector);
                recordIcon.setImageDrawable(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_rec_pause_selector));
                windowView.showRecording();
                windowView.setBlinking(false);
            } else if (state == 1) {
                skinManager.removeSkinAttrs(recordIcon);
                skinManager.addSkinAttr(context, recordIcon, "src", R.drawable.durec_float_rec_start_selector);
                recordIcon.setImageDrawable(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_rec_start_selector));
                windowView.showIcon();
                windowView.setBlinking(false);
            } else if (state == 6) {
                skinManager.removeSkinAttrs(recordIcon);
                skinManager.addSkinAttr(context, recordIcon, "src", R.drawable.durec_float_rec_continue_selector);
                recordIcon.setImageDrawable(ThemeResourceManager.getInstance().getDrawable(R.drawable.durec_float_rec_continue_selector));
                windowView.showRecording();
                windowView.setBlinking(true);
            }
        }
        // State 1 shows videos and tools. Every other state shows stop and home, matching
        // onVideoButtonClick and onToolsButtonClick.
        if ((buttonFlag & 4) == 4) {
            if (state == 1) {
                videoOrStopView.showVideos();
                toolsIcon.setImageResource(R.drawable.durec_float_tools_selector);
            } else {
                videoOrStopView.showStop();
                toolsIcon.setImageResource(R.drawable.float_home_selector);
            }
        }
        if (autoHideTimer != null) {
            autoHideTimer.restart();
        }
    }

    /**
     * Returns true when the service is missing, after stopping and relaunching the app. Callers
     * treat true as "abort this action".
     */
    private boolean ensureRecordService() {
        if (recordService == null) {
            RecorderLog.logError("FloatingWindowManager", "float window mRecordService is null");
            // Without the record service, restart the app instead.
            RecorderLauncher.stopApp(AppContextHolder.getContext(), "all");
            RecorderLauncher.launchApp(AppContextHolder.getContext(), true);
            return true;
        }
        return false;
    }

    /**
     * Passes open=false and menuAnimation=true to actionMenu.open once any move is done.
     */
    private void snapToEdge() {
        snapToEdgeAnimated(false, true, null);
    }

    private void snapToEdgeThen(final boolean open, final Runnable callback) {
        snapToEdgeAnimated(open, true, callback);
    }

    /**
     * Does nothing if the menu is already open. It recomputes radius and angles for the current
     * dock side. If the window must move, the menu opens and the callback runs when the move
     * animation ends. Otherwise clicks are enabled, the menu opens 50 ms later, and the callback
     * runs at once, before the menu opens.
     */
    private void snapToEdgeAnimated(final boolean open, final boolean menuAnimation,
                                    final Runnable callback) {
        if (isMenuOpen()) {
            return;
        }

        updateMenuRadius();
        updateMenuAngles();

        if (!snapIfOutOfBounds(new DragFloatingWindow.DragAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                windowView.setClickEnabled(true);
                windowView.setWindowVisibility(View.VISIBLE);
                actionMenu.open(open, menuAnimation);
                if (callback != null) {
                    callback.run();
                }
            }
        })) {
            windowView.setClickEnabled(true);
            windowView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    windowView.setWindowVisibility(View.VISIBLE);
                    actionMenu.open(open, menuAnimation);
                }
            }, 50);
            if (callback != null) {
                callback.run();
            }
        }
    }

    // Moves the window away from the screen edge so the opened menu fits.
    private boolean snapIfOutOfBounds(DragFloatingWindow.DragAnimationEndListener endListener) {
        // minWindowX is the menu radius plus half the window width, the closest the window center
        // may come to an edge. Example: radius 200 and width 100 give 250. A window at x 30 has
        // center 80, below 250, so it animates to x 200. It returns true only when an animation
        // started, meaning endListener will fire.
        Context context = this.context;
        int offset = actionMenu.getRadius();
        int xOffset = (int) windowView.getWidth() / 2;
        int minWindowX = offset + xOffset;
        int windowX = windowView.getX() + xOffset;
        // The y center also adds half the width; the window is set square in updateWindowLayout.
        int windowY = windowView.getY() + xOffset;

        final int position = windowView.getDockPosition();
        // Dock positions 0 and 3 adjust the x coordinate, and all others adjust y, in the same
        // way.
        if (position == 0
                || position == 3) {
            if (windowX < minWindowX) {
                windowView.animateToX(minWindowX - xOffset, endListener);
                return true;
            } else if (windowX > FloatingWindowUtils.getScreenWidth(context) - minWindowX) {

                windowView.animateToX(FloatingWindowUtils.getScreenWidth(context)
                                - minWindowX - xOffset,
                        endListener);
                return true;
            }
        } else {
            if (windowY < minWindowX) {
                windowView.animateToY(minWindowX - xOffset, endListener);
                return true;
            } else if (windowY > FloatingWindowUtils.getScreenHeight(context)
                    - minWindowX) {
                windowView.animateToY(FloatingWindowUtils.getScreenHeight(context)
                                - minWindowX - xOffset,
                        endListener);
                return true;
            }
        }
        return false;
    }

    private void toggleMenu(boolean immediate) {
        actionMenu.close(immediate);
    }

    /**
     * Angles depend on the dock side and item count, so the menu fans away from the edge the
     * window sits on.
     */
    private void updateMenuAngles() {
        int itemCount = actionMenu.getItemCount();
        int position = windowView.getDockPosition();
        int[] angles = FloatingWindowUtils.computeAngles(position, itemCount);
        if (actionMenu != null) {
            actionMenu.setStartAngle(angles[0]);
            actionMenu.setEndAngle(angles[1]);
        }
    }

    /**
     * The radius comes from resources and the item count, and snapIfOutOfBounds uses it as the
     * needed edge clearance.
     */
    private void updateMenuRadius() {
        int itemCount = actionMenu.getItemCount();
        int offset = FloatingWindowUtils.getCenterButtonOffset(context.getResources(), itemCount);
        actionMenu.setRadius(offset);
    }

    /**
     * Stores x through setFwpx and y through setFwpy. It is static and uses the app context, so it
     * does not depend on this instance.
     */
    private static void saveWindowPosition(int x, int y) {
        DurecConfig.getInstance(AppContextHolder.getContext()).setFwpx(x);
        DurecConfig.getInstance(AppContextHolder.getContext()).setFwpy(y);
    }

    private static Pair<Integer, Integer> loadWindowPosition() {
        return new Pair<>(DurecConfig.getInstance(AppContextHolder.getContext()).getFwpx(),
                DurecConfig.getInstance(AppContextHolder.getContext()).getFwpy());
    }

    /**
     * Does nothing before showWindow creates the timer. true stops the ticks and sets full
     * opacity, as at drag start; false restarts the countdown.
     */
    private void setAutoHideEnabled(boolean enabled) {
        if (autoHideTimer == null || windowView == null || actionMenu == null) {
            return;
        }

        if (enabled) {
            autoHideTimer.stop();
            autoHideTimer.setFaded(false);
        } else {
            autoHideTimer.restart();
        }
    }

    /**
     * Full drag behaviour (release handling and edge snapping) runs only in state 1 with movement
     * not blocked. In other states the end of a drag just restarts the timer and sticks the window
     * to an edge.
     */
    class WindowDragHandler extends DragFloatingWindow.DragCallbackAdapter {
        @Override
        public void onDragStart(WindowManager.LayoutParams params) {
            // Stops fading and dismisses an open or opening menu so it does not stay behind while
            // the window moves.
            setAutoHideEnabled(true);
            if (actionMenu.isOpen() || actionMenu.isOpening()) {
                actionMenu.dismiss(true, true);
            }
            windowView.restoreFullSize();

            FloatingWindowTracker.onWindowDragged();
        }

        @Override
        public void onDragRelease(final WindowManager.LayoutParams layoutParams) {
            // Posted to the menu view, so the relayout and state check run on the UI thread after
            // the current event.
            actionMenu.post(new Runnable() {
                @Override
                public void run() {
                    final int state = getRecordState();
                    actionMenu.relayout();
                    if (state == 1 && !RecordFlags.moveBlocked) {
                        WindowDragHandler.super.onDragRelease(layoutParams);
                    }
                }
            });
        }

        @Override
        public void onDragEnd(WindowManager.LayoutParams params) {
            // In any state other than 1, or while movement is blocked, the default end handling is
            // skipped and the window is forced back to an edge.
            if (getRecordState() != 1 || RecordFlags.moveBlocked) {
                hideMenuOnDrag();
                if (windowView != null) {
                    windowView.stickToEdge();
                }
            } else {
                super.onDragEnd(params);
            }
        }

        @Override
        public void onDragMove(float rawX, float rawY) {
            // Only the moveBlocked flag stops movement here; the record state is not checked,
            // unlike release, end and snapping.
            if (RecordFlags.moveBlocked) {
                return;
            }
            super.onDragMove(rawX, rawY);
        }

        @Override
        public void onEdgeSnapStart() {
            final boolean dragable = getRecordState() == 1 && !RecordFlags.moveBlocked;
            if (dragable) {
                super.onEdgeSnapStart();
            }
        }

        @Override
        public void onEdgeSnapEnd() {
            final boolean dragable = getRecordState() == 1 && !RecordFlags.moveBlocked;
            if (dragable)
                super.onEdgeSnapEnd();
        }

        /**
         * Saves the current top-left coordinates, which the next getWindowPosition reads back.
         */
        @Override
        public void onPositionSaveRequest() {
            if (windowView != null) {
                saveWindowPosition(windowView.getX(), windowView.getY());
            }
            setAutoHideEnabled(false);
        }


        /**
         * With isOcfw set, the window is only hidden and flagged. Otherwise the "float" part of
         * the app is stopped and the quit is reported.
         */
        @Override
        public void onQuitRequested() {
            if (DurecConfig.getInstance(context).isOcfw()) {
                markWindowHidden();
            } else {
                RecorderLauncher.stopApp(AppContextHolder.getContext(), "float");
                Analytics.getInstance().report("recoder_flow_window_quit");
            }
        }

        /**
         * Only restarts the idle countdown.
         */
        @Override
        public void hideMenuOnDrag() {
            setAutoHideEnabled(false);
        }
    }

    /**
     * One-shot delayed relayout. cancel() only sets a flag that run checks, so a cancelled
     * instance still runs but returns at once.
     */
    private class PendingWindowLayout implements Runnable {
        boolean cancelled = false;
        private final int targetX;
        private final int targetY;

        public PendingWindowLayout(int targetX, int targetY) {
            this.targetX = targetX;
            this.targetY = targetY;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Acts only if the window is still showing after the delay. It places the window,
            // recomputes angles and closes the menu. If the window is shrunk, it asks for it
            // again: with shape true when docked at 0 and with shape false otherwise.
            if (windowView.isShowing()) {
                windowView.showAt(targetX, targetY);
                updateMenuAngles();
                toggleMenu(false);
                if (windowView.isLittleViewShown()) {
                    if (windowView.getDockPosition() == 0) {
                        startRecordAction();
                    } else {
                        startRecordWithoutShape();
                    }
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Ticks every second on the looper of the thread that created it, counting idle time from
     * lastActionTime. Each restart and each action resets that time, so the next step waits the
     * full delay again.
     */
    private class AutoHideTimer {
        private long lastActionTime = -1;
        // Message 1 is the tick, repeated every second.
        private Handler tickHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    tick();
                }
                // Re-posted after every message, so once started it keeps ticking until stop
                // removes it.
                sendEmptyMessageDelayed(1, 1000L);
            }
        };

        AutoHideTimer() {
            restart();
        }

        void restart() {
            lastActionTime = System.currentTimeMillis();
            tickHandler.removeMessages(1);
            tickHandler.sendEmptyMessageDelayed(1,
                    1000L);
            lastActionTime = System.currentTimeMillis();
            // A restart also returns the window to full opacity.
            setFaded(false);
        }

        void stop() {
            tickHandler.removeMessages(1);
        }

        /**
         * Skipped with no service or hidden content. Example: after a restart at 0 ms with the
         * menu closed at alpha 1, the ticks at 1000 and 2000 fail the strict > 2000 test, and the
         * 3000 tick fades and docks the window.
         */
        private void tick() {
            if (recordService == null) {
                return;
            }
            if (!windowView.isContentShown()) {
                return;
            }
            // Menu open and idle over 5 s: close it, fade, and shrink and stick unless docked at
            // 0.
            if (computeIdleState() == 0) {
                if (isIdleLongerThan(5000L)) {
                    actionMenu.close(true);
                    setFaded(true);
                    if (windowView.getDockPosition() != 0) {
                        windowView.shrinkToEdge();
                        windowView.stickToEdge();
                    }
                    lastActionTime = System.currentTimeMillis();
                }
            } else if (computeIdleState() == 1) {
                // Full opacity and idle over 2 s: fade and stick, and shrink only when not docked
                // at 0.
                if (isIdleLongerThan(2000L)) {
                    setFaded(true);
                    if (windowView.getDockPosition() != 0) {
                        windowView.shrinkToEdge();
                    }
                    windowView.stickToEdge();
                    lastActionTime = System.currentTimeMillis();
                }
            } else if (recordService.isRecording()) {
                if (computeIdleState() == 2
                        && windowView.getDockPosition() != 0
                        && isIdleLongerThan(3000L)) {
                    if (windowView.getDockPosition() == 0) {
                        startRecordAction();
                    } else {
                        startRecordWithoutShape();
                    }
                    lastActionTime = System.currentTimeMillis();
                }
            }
        }

        // 0 menu open, 1 fully shown, 2 faded, 3 shape shrunk, 4 window hidden
        private int computeIdleState() {
            // Checked in order: open menu, hidden content, shrunk, then alpha. The alpha tests
            // compare exactly against 1.0 and 0.5, the values setFaded produces. Any value in
            // between, such as mid-fade, falls through to 1.
            if (actionMenu.isOpen()) {
                return 0;
            }
            if (!windowView.isContentShown()) {
                return 4;
            }
            if (isAnimating()) {
                return 3;
            }
            if (windowView.getWindowAlpha() == 1.0F) {
                return 1;
            }
            if (windowView.getWindowAlpha() == 0.5F) {
                return 2;
            }
            return 1;
        }

        private boolean isAnimating() {
            return windowView.isLittleViewShown();
        }

        /**
         * true animates to 0.5 alpha over 300 ms; false sets 1.0 at once with no animation.
         */
        void setFaded(boolean faded) {
            if (faded) {
                windowView.animateWindow().alpha(0.5F)
                        .setDuration(300L).start();
            } else {
                windowView.setWindowAlpha(1.0F);
            }
        }

        private boolean isIdleLongerThan(long delayMills) {
            // Strictly greater, so exactly delayMills of idle time does not yet count.
            return System.currentTimeMillis() - lastActionTime > delayMills;
        }
    }
}
