/*
 * Shows the recorder settings list in a RecyclerView and keeps its rows in step with permission,
 * storage and broadcast state. SettingItemFactory fills an ordered item list and an id-keyed
 * lookup once, and both are handed to RecoderSettingAdapter, so any row added or removed here must
 * change both collections and notify the adapter. Permission rows are re-checked 500 ms after
 * resume, after the page becomes visible and after a ConditionPoller completion. A row is inserted
 * at the top while its permission is missing and removed once the permission is granted. Row taps
 * arrive through onSelected and switch changes through onCheckedChanged; these open choice dialogs
 * or permission flows, write values to MediaRecordParams, DurecConfig and related stores, and then
 * refresh the row summaries.
 */
package com.zensavan.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.Analytics;
import com.zensavan.DuNotificationListenerService;
import com.zensavan.R;
import com.zensavan.RecordService;
import com.zensavan.RecorderLauncher;
import com.zensavan.andpermission.Permissions;
import com.zensavan.base.BaseFragment;
import com.zensavan.builder.ItemBuilder;
import com.zensavan.builder.SelectionListener;
import com.zensavan.config.DurecConfig;
import com.zensavan.config.ReceiveAdConfig;
import com.zensavan.dialog.DialogItem;
import com.zensavan.dialog.SettingListDialog;
import com.zensavan.floatingwindow.PermissionGuidanceWindow;
import com.zensavan.floatingwindow.screenshot.ScreenshotFloatController;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.permission.RequestNotificationPermissionActivity;
import com.zensavan.permission.SystemUiCrashChecker;
import com.zensavan.permission.window.MiUIWindowPermissionFloatGuideActivity;
import com.zensavan.permission.window.RequestPermissionFailureActivity;
import com.zensavan.permission.window.WindowPermissionActivity;
import com.zensavan.ui.DuSwitchButton;
import com.zensavan.util.ConditionPoller;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.GuideGate;
import com.zensavan.util.LanguageUtil;
import com.zensavan.util.PermissionPrefs;
import com.zensavan.util.SystemSettings;
import com.zensavan.util.TimeFormat;
import com.zensavan.util.UsageAccessUtils;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SettingItemFactory receives this instance as the SelectionListener when the rows are built, so
 * row taps and switch changes come back to onSelected and onCheckedChanged.
 */
public class RecoderSettingsFragment extends BaseFragment implements SelectionListener{

    /**
     * Cached across onCreateView calls, so the layout, the item collections and the adapter are
     * built once per fragment instance and keep their row state when the view is shown again.
     */
    private View contentView;
    private RecyclerView recyclerView;
    private RecoderSettingAdapter settingAdapter;

    /**
     * Lookup by row id that must mirror settingItems. The permission updates read it to tell
     * whether a permission row is on screen, and they add and remove entries in step with the
     * list.
     */
    private SparseArray<ItemBuilder> settingItemsById = new SparseArray<>();

    /**
     * Ordered rows behind the adapter. Its positions are the ones passed to notifyItemInserted and
     * notifyItemRemoved, so it must be edited before the adapter is notified.
     */
    private List<ItemBuilder> settingItems = new ArrayList<>();

    /**
     * Both fields are null-checked before use on the watermark broadcast path, so that path still
     * updates the summary when they are unset.
     */
    private ImageView watermarkIcon;
    private DuSwitchButton watermarkSwitch;

    public final String promotionOfferKey = "promotion_offer_notification";

    public static RecoderSettingsFragment newInstance() {
        return new RecoderSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the rows are built only the first time. Later calls skip SettingItemFactory
        // and initRecyclerView and reuse what already exists.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.durec_settings_fragment_layout, null);

            SettingItemFactory.populateSettingItems(getContext(), settingItems, settingItemsById, this);
            initRecyclerView(contentView);
        }

        // A reused contentView may still be attached to the container of an earlier view.
        // ViewGroup throws when it is given a child that already has a parent, so the view is
        // detached first.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }

        // Runs on every view creation so the save-location subtitle follows the current storage
        // mode and free space.
        refreshSaveLocation();

        // Paired with the unregister in onDestroyView, so each view lifetime holds exactly one
        // registration of actionReceiver.
        registerReceivers();

        // When the poller reports completion, the permission rows are refreshed through the same
        // 500 ms delay that onResume uses.
        ConditionPoller.start(getContext(), new ConditionPoller.Callback() {
            @Override
            public void onCompleted() {
                refreshDelayed();
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDelayed();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView. After this call, local broadcasts no longer
        // reach the adapter through this receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible triggers work: the delayed refresh plus a page-show analytics
        // event each time the page is shown. Hiding the page leaves the rows as they are.
        if (isVisibleToUser) {
            refreshDelayed();
            Analytics.getInstance().logEvent("recoder_setting_pager_show");
        }
    }

    /**
     * Each trigger schedules its own run 500 ms later on ThreadHelper, so resume, visibility and
     * the poller can queue several runs. Repeated runs don't add rows twice, because the
     * permission updates insert only when a row is absent and remove only when it is present.
     */
    private void refreshDelayed() {
        ThreadHelper.postDelayed(()->{
            refreshSettings();
        },500L);
    }

    private void refreshSettings() {
        // A delayed run can land after the fragment has been detached. Stopping here keeps
        // getContext() and the adapter from being used without a host.
        if (!isAdded()) {
            return;
        }

        refreshPermissionItems();


        // The offer switch is synced only when GuideGate allows it. Otherwise its checked state
        // stays as SettingItemFactory built it.
        if (GuideGate.shouldShowGuide(getContext())) {
            updateOfferNotificationItem();
        }
    }

    private void updateOfferNotificationItem() {
        boolean notificationEnable = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        // The switch shows as on only when system notifications are allowed and DurecConfig's
        // isOne flag is set. For example, with notifications blocked it shows off even if isOne
        // returns true.
        boolean promotionEnable = notificationEnable && DurecConfig.getInstance(getContext()).isOne();
        settingAdapter.setItemChecked(R.id.setting_item_offer_notification, promotionEnable);
    }

    private void refreshPermissionItems() {
        checkPermissionStates();
        clearPendingState();
    }

    /**
     * count is both the result and the insertion index for the next permission row, which keeps
     * the window row above the notify row. With neither permission held, the window row goes to
     * index 0, count becomes 1, and the notify row goes to index 1. With only the window
     * permission held, the notify row goes to index 0.
     */
    private void checkPermissionStates() {
        int count = 0;

        if (updateWindowPermissionItem(count)) {
            ++count;
        }

        Logger.info("RecoderSettingsFragment", "check window permission count:" + count);

        if (count >= 2) {
            return;
        }

        if (updateNotifyPermissionItem(count)) {
            ++count;
        }

        Logger.debug("RecoderSettingsFragment", "check notify permission count:" + count);
    }

    /**
     * Returns true while the window-permission row is shown, including when it was just inserted,
     * and false once the permission is held. index is the position used only when a new row must
     * be inserted.
     */
    private boolean updateWindowPermissionItem(int index) {
        boolean windowPermission = AppPermissionChecker.getInstance().hasWindowPermission(getContext());
        logWindowPermissionState(windowPermission);
        ItemBuilder windowItem = settingItemsById.get(R.id.setting_item_window_permission);
        if (windowPermission) {
            if (windowItem != null) {
                // Removal edits the list first, then notifies the adapter at the same position,
                // then drops the map entry. The RecyclerView reads the already-changed list when
                // it handles the notification. If the row is in the map but not in the list,
                // nothing is removed.
                int position = settingItems.indexOf(windowItem);
                if (position != -1) {
                    settingItems.remove(position);
                    settingAdapter.notifyItemRemoved(position);
                    settingItemsById.remove(R.id.setting_item_window_permission);
                }
            }
            return false;
        } else {
            // Insertion happens only when the map has no row, so repeated refreshes never
            // duplicate it. Scrolling to position 0 brings the new top row into view, and the
            // guide-show event is logged once per insertion.
            if (windowItem == null) {
                windowItem = SettingItemFactory.buildWindowPermissionItem(getContext(), this);
                settingItems.add(index, windowItem);
                settingAdapter.notifyItemInserted(index);
                settingItemsById.put(R.id.setting_item_window_permission, windowItem);
                recyclerView.scrollToPosition(0);
                Analytics.getInstance().logEvent("flow_window_perssion_gudie_show");
            }
            return true;
        }
    }

    // Reports the window permission state at most once every 12 hours.
    private void logWindowPermissionState(boolean windowPermission) {
        long time = System.currentTimeMillis();
        // The last log time lives in the default MMKV store under "flowWindowLast", and 0 means it
        // was never logged. The window is 1000*3600*12 = 43,200,000 ms, which still fits in an
        // int. For example, a log 13 hours ago is 46,800,000 ms back, which is larger, so the
        // event is sent and the time is rewritten.
        long lastLogged = MMKV.defaultMMKV().getLong("flowWindowLast", 0);
        if (lastLogged == 0 || (time - lastLogged) > 1000 * 3600 * 12) {
            Analytics.getInstance().logEvent("flow_window_perssion_state", "" + windowPermission);
            MMKV.defaultMMKV().putLong("flowWindowLast", System.currentTimeMillis());
        }
    }

    /**
     * Same insert and remove pattern as the window row, keyed by the notify-permission id and
     * driven by NotificationManagerCompat.areNotificationsEnabled. No analytics event is logged
     * when this row appears.
     */
    private boolean updateNotifyPermissionItem(int index) {
        boolean notificationPermission = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        ItemBuilder notificationItem = settingItemsById.get(R.id.setting_item_notify_permission);
        if (notificationPermission) {
            if (notificationItem != null) {
                int position = settingItems.indexOf(notificationItem);
                if (position != -1) {
                    settingItems.remove(position);
                    settingAdapter.notifyItemRemoved(position);
                    settingItemsById.remove(R.id.setting_item_notify_permission);
                }
            }
            return false;
        } else {
            if (notificationItem == null) {
                notificationItem = SettingItemFactory.buildNotifyPermissionItem(getContext(), this);
                settingItems.add(index, notificationItem);
                settingAdapter.notifyItemInserted(index);
                settingItemsById.put(R.id.setting_item_notify_permission, notificationItem);
                recyclerView.scrollToPosition(0);
            }
            return true;
        }
    }

    private void clearPendingState() {
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycleview);
        // The adapter gets the same list and map that the permission updates edit, and those
        // updates report each change to it through notifyItemInserted and notifyItemRemoved.
        settingAdapter = new RecoderSettingAdapter(getContext(), settingItems, settingItemsById);
        recyclerView.setAdapter(settingAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
        // Spacing between rows comes from ItemOffsetDecoration, sized by a pixel dimension from
        // resources.
        recyclerView.addItemDecoration(new RecoderSettingAdapter.ItemOffsetDecoration(
                getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin)));
    }


    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this process through
     * the same manager reach actionReceiver.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvalix.recorder.action.MEDIA_MOUNT_STATE_CHANGED");
        intentFilter.addAction("action_brush_enable_change");
        intentFilter.addAction("action_gif_enable_change");
        intentFilter.addAction("action_show_touch_enable_change");
        intentFilter.addAction("action_watermark_enable_change");
        intentFilter.addAction("com.pelvalix.recorder.action.CAMERA_STATE_CHANGED");
        intentFilter.addAction("com.pelvalix.recorder.action.SHAKE_STOP_REC");
        intentFilter.addAction("action_screenshot_enable_change");
        intentFilter.addAction("action_storage_permission_granted");
        intentFilter.addAction("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver,
                intentFilter);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast delivered while the fragment is not added is ignored, since the handlers
            // below need getContext() and the adapter.
            if (!isAdded()) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals("com.pelvalix.recorder.action.MEDIA_MOUNT_STATE_CHANGED", action)) {
                // A mount change is re-sent as SAVE_LOCATION_CHANGED. This receiver gets that
                // action too and refreshes the save location, and any other local listener for it
                // is told as well.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED"));
            } else if("action_brush_enable_change".equals(action)) {
                // When the extra is missing, getBooleanExtra returns false, so the brush row is
                // unchecked. The gif, show-touch, watermark and screenshot branches follow the
                // same default.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                settingAdapter.setItemChecked(R.id.setting_item_brush, enable);
            } else if("action_gif_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_gif_enable", false);
                settingAdapter.setItemChecked(R.id.setting_item_gifrec, enable);
            } else if ("action_show_touch_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_show_touch_enable", false);
                settingAdapter.setItemChecked(R.id.setting_item_showtouch, enable);
            } else if (TextUtils.equals(action, "com.pelvalix.recorder.action.CAMERA_STATE_CHANGED")) {
                // Both "state_closed" and "state_error" uncheck the camera row and "state_opened"
                // checks it. A missing or unknown state leaves the row unchanged.
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")) {
                    settingAdapter.setItemChecked(R.id.setting_item_camera, false);
                } else if (TextUtils.equals(state, "state_opened")) {
                    settingAdapter.setItemChecked(R.id.setting_item_camera, true);
                } else if (TextUtils.equals(state, "state_error")) {
                    settingAdapter.setItemChecked(R.id.setting_item_camera, false);
                }
            } else if ("action_watermark_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_watermark_enable", false);
                // The switch is set only when it exists, but updateWatermark always runs, so the
                // watermark summary is refreshed either way.
                if (watermarkSwitch != null) {
                    watermarkSwitch.setChecked(enable);
                }
                updateWatermark(enable);
            } else if ("action_screenshot_enable_change".equals(action)) {
                boolean enable = intent.getBooleanExtra("extra_screenshot_enable", false);
                settingAdapter.setItemChecked(R.id.setting_item_screenshot, enable);
            } else if ("com.pelvalix.recorder.action.SHAKE_STOP_REC".equals(action)) {
                // The shake-stop row's summary is rebuilt from
                // SettingItemFactory.getFloatWatermarkLabel each time this action arrives.
                String labelString = SettingItemFactory.getFloatWatermarkLabel(getContext());
                settingAdapter.setItemSummary(R.id.setting_item_shakestop, labelString);
            } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                // A storage grant and a save-location change both lead to the same refresh, since
                // either can change the path shown or the free space it reports.
                refreshSaveLocation();
            } else if(TextUtils.equals("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED", action)) {
                refreshSaveLocation();
            }
        }
    };

    private void refreshSaveLocation() {
        // Storage mode 1 reads the secondary root paths and any other mode reads the primary ones.
        boolean adcard = RecordSpace.getStorageMode() == 1;
        List<String> paths;
        if (adcard) {
            paths = RecordSpace.VideoEditSpace.getSecondaryRootPaths();
        } else {
            paths = RecordSpace.VideoEditSpace.getPrimaryRootPaths();
        }

        String path = null;
        // The first non-empty entry is used. For example, a list of an empty string followed by
        // one real path yields that path.
        for(String p : paths) {
            if (!TextUtils.isEmpty(p)) {
                path = p;
                break;
            }
        }

        // With an empty list or only empty entries, both the subtitle and the time estimate are
        // left as they were.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        settingAdapter.setItemSubtitle(R.id.setting_item_videolocation, path);

        refreshVideoLocationText();
    }

    private void refreshVideoLocationText() {
        String location;
        // The summary text is the recording time that fits in the free space of the chosen
        // storage, formatted by TimeFormat. It is recomputed after any change that moves the
        // estimate, such as bitrate, resolution, audio or storage permission.
        boolean adcard = RecordSpace.getStorageMode() == 1;
        if (adcard) {
            long secondaryUsableSpace = RecordSpace.getSecondaryUsableSpace();
            location =
                    getString(R.string.durec_new_sd_card,
                            TimeFormat.formatDurationForced(estimateRecordSeconds(secondaryUsableSpace) * 1000L, true));
        } else {
            long usableSpace = RecordSpace.getPrimaryUsableSpace();
            location =
                    getString(R.string.durec_new_internal_storage,
                            TimeFormat.formatDurationForced(estimateRecordSeconds(usableSpace) * 1000L, true));
        }

        settingAdapter.setItemSummary(R.id.setting_item_videolocation, location);
    }

    /**
     * Audio adds a flat 128000 to the video bitrate. CodecUtil's result is divided by 1000 here
     * and multiplied by 1000L again by the callers, so any remainder below 1000 is dropped. For
     * example, 5,432,100 becomes 5432 and then 5,432,000.
     */
    private long estimateRecordSeconds(long space) {
        int bitrate = MediaRecordParams.getInstance(getContext()).getVideoBitrate();
        boolean audioRecordEnable = SettingItemFactory.isAudioRecordEnabled();
        // For example, a video bitrate of 4,000,000 with audio enabled gives 4,128,000. With audio
        // disabled it stays 4,000,000.
        int totalBitrate = audioRecordEnable ? bitrate + 128000 : bitrate;
        return CodecUtil.estimateDuration(space, totalBitrate) / 1000L;
    }

    private void updateWatermark(boolean enable) {
        if (watermarkIcon != null) {
            // GONE also frees the icon's layout space, unlike INVISIBLE.
            int vis = enable ? View.VISIBLE : View.GONE;
            watermarkIcon.setVisibility(vis);
        }

        // The summary is refreshed on every call, whether or not the icon exists.
        String labelString = SettingItemFactory.getCommonWatermarkLabel(getContext());
        settingAdapter.setItemSummary(R.id.setting_item_watermark, labelString);
    }

    @Override
    public String getFragmentAlias() {
        return null;
    }

    /**
     * Each guide show replaces the matching field with a freshly built window.
     */
    private PermissionGuidanceWindow usageGuideWindow;
    private PermissionGuidanceWindow notifyGuideWindow;

    @Override
    public void onSelected(int viewId) {

        // The window permission flow passes "page" as its last argument and reacts through the
        // callbacks below.
        if (viewId == R.id.setting_item_window_permission) {
            WindowPermissionActivity.start(getActivity(), new WindowPermissionActivity.PermissionCallback() {

                @Override
                public void onRequestStart() {
                    // On MIUI, a float guide activity is started when the request begins.
                    if (AppPermissionChecker.getInstance().isMiui()) {
                        MiUIWindowPermissionFloatGuideActivity.start(getActivity());
                    }
                }

                @Override
                public void onRequestGranted() {
                    // 申请成功
                    Analytics.getInstance().logEvent("flow_window_perssion_gudie_sucess");
                    // Once the permission is granted, the float window is launched right away.
                    RecorderLauncher.launchFloatWindow(getContext(), true);
                }

                @Override
                public void onRequestDenied() {
                    // Check once more after a short delay
                    ThreadHelper.postDelayed(() -> {
                        launchFloatWindowIfGranted();
                    }, 500L);
                }

                // After a denial, a direct check 500 ms later still opens the float window if the
                // permission is present by then. isAdded stops the check if the fragment has gone
                // away during the delay.
                private void launchFloatWindowIfGranted() {
                    if (!isAdded()) {
                        return;
                    }

                    if (AppPermissionChecker.getInstance().hasWindowPermission(getContext())) {
                        RecorderLauncher.launchFloatWindow(getContext(), true);
                    }
                }

                @Override
                public void onRequestError() {

                }

                @Override
                public void onRequestEnd() {

                }
            }, "page");
        } else if (viewId == R.id.setting_item_notify_permission) {
            // Asks for notification permission with "function" as the source. A grant launches the
            // recorder notification, and the unavailable case opens the failure screen with
            // argument 1. Denied and already-handled do nothing here.
            RequestNotificationPermissionActivity.startForResult(getActivity(), "function", new RequestNotificationPermissionActivity.NotificationPermissionListener() {
                @Override
                public void onGranted() {
                    RecorderLauncher.launchNotification(getContext());
                }

                @Override
                public void onDenied() {

                }

                @Override
                public void onAlreadyHandled() {

                }

                @Override
                public void onUnavailable() {
                    RequestPermissionFailureActivity.start(getContext(), 1);
                }
            });
        } else if (viewId == R.id.setting_item_usage) {
            // If the usage access settings can't be opened, the exception skips both the guide and
            // the shown-mark. Otherwise the bottom guide window appears 200 ms later over the
            // settings screen.
            try {
                UsageAccessUtils.startUsageAccessSettings(this, 9834);
                ThreadHelper.postDelayed(() -> {
                    showUsageGuide();
                }, 200L);
                DurecConfig.getInstance(getContext()).markUploadPageGuideShown();
            } catch (UsageAccessUtils.UsageAccessException e) {
            }
        } else if (viewId == R.id.setting_item_notification_read_permission) {
            // Opens the notification listener settings if needed, then shows the notify guide 200
            // ms later. No exception is caught on this path, and the page guide is marked shown
            // right away.
            DuNotificationListenerService.NotificationAccessHelper.openListenerSettingsIfNeeded(getContext());
            ThreadHelper.postDelayed(() -> {
                showNotifyGuide();
            }, 200L);
            DurecConfig.getInstance(getContext()).markNewPageGuideShown();
        } else if (viewId == R.id.setting_item_resolution) {
            reportClick("setting_item_resolution");
            showResolutionDialog();
        } else if (viewId == R.id.setting_item_bitrate) {
            reportClick("setting_item_bitrate");
            showBitrateDialog();
        } else if (viewId == R.id.setting_item_framerate) {
            reportClick("setting_item_framerate");
            showFramerateDialog();
        } else if (viewId == R.id.setting_item_videolocation) {
            reportClick("setting_item_videolocation");
            // The click is reported before the fast-click check, so a rapid repeat tap is still
            // counted even though no permission request follows.
            if (FastClickChecker.isFastClick()) {
                return;
            }

            // Requests the storage permission group with "setting_video_location" as the source.
            // The granted flag goes to onLocationPermissionResult.
            PermissionRequester.requestPermissions(
                    getContext(),
                    granted -> {
                        onLocationPermissionResult(granted);
                    },
                    "setting_video_location",
                    Permissions.PermissionGroups.storage);
        } else if (viewId == R.id.setting_item_sysuicrash) {
            reportClick("setting_item_sysuicrash");
            SystemUiCrashChecker.showAlertDialogActivity(getActivity(), false, true);
        } else if (viewId == R.id.setting_item_recordmode) {
            showRecordModeDialog();
        } else if (viewId == R.id.setting_item_countdown) {
            reportClick("setting_item_countdown");
            showCountdownDialog();
        } else if (viewId == R.id.setting_item_camera_frame) {

        } else if (viewId == R.id.setting_item_editshortcut) {

        } else if (viewId == R.id.setting_item_feedshortcut) {

        } else if (viewId == R.id.setting_item_language) {
            if (FastClickChecker.isFastClick()) {
                return;
            }

            clearLanguageState();
        } else if (viewId == R.id.setting_item_faq) {

        } else if (viewId == R.id.setting_item_feedback) {

        } else if (viewId == R.id.setting_item_rateus) {

        } else if (viewId == R.id.setting_item_youtubetunnel) {

        } else if (viewId == R.id.setting_item_praisefacebook) {

        } else if (viewId == R.id.setting_item_user_experience) {

        } else if (viewId == R.id.setting_item_share) {

        } else if (viewId == R.id.setting_item_record_orientation) {
            reportClick("setting_item_record_orientation");
            showOrientationDialog();
        }
    }

    private void showUsageGuide() {
        // Bottom-anchored guide whose content comes from createGuideView in usage mode, with a
        // hint that includes the app name.
        usageGuideWindow = new PermissionGuidanceWindow(getContext());
        usageGuideWindow.setGravity(Gravity.BOTTOM);
        usageGuideWindow.setContentView(createGuideView(getContext(), true));
        usageGuideWindow.setHint(getString(R.string.durec_usage_permission_guide_hint,
                getString(R.string.app_name)));
        usageGuideWindow.show();
    }

    private void showNotifyGuide() {
        // Same as the usage guide, except the content view shows the switch icon instead of the
        // state text.
        notifyGuideWindow = new PermissionGuidanceWindow(getContext());
        notifyGuideWindow.setGravity(Gravity.BOTTOM);
        notifyGuideWindow.setContentView(createGuideView(getContext(), false));
        notifyGuideWindow.setHint(getString(R.string.durec_usage_permission_guide_hint,
                getString(R.string.app_name)));
        notifyGuideWindow.show();
    }

    private void clearLanguageState() {
    }


    private void onLocationPermissionResult(boolean granted) {
        // Only a grant refreshes the estimate. A denial leaves the location text unchanged.
        if (granted) {
            refreshVideoLocationText();
        }
    }

    private void showOrientationDialog() {
        // The label order (auto, landscape, portrait) must match the position mapping in
        // onOrientationSelected.
        String ori[] = new String[]{
                getString(R.string.durec_auto),
                getString(R.string.landscape),
                getString(R.string.portrait)};

        new DialogItem.Builder()
                .setOnItemClickListener(this::onOrientationSelected)
                .setItems(Arrays.asList(ori))
                .setSelectedItem(SettingItemFactory.getOrientationLabel(getContext()))
                .setTitle(getString(R.string.durec_video_orientation))
                .create(getContext())
                .show();
    }

    private void onOrientationSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // Position 0 stores mode 100, 1 stores 102 and 2 stores 103. Any other position stores
        // nothing, but the summary is still re-read from the stored value.
        if (position == 0) {
            MediaRecordParams.getInstance(getContext()).setOrientationMode(100);
        } else if (position == 1) {
            MediaRecordParams.getInstance(getContext()).setOrientationMode(102);
        } else if (position == 2) {
            MediaRecordParams.getInstance(getContext()).setOrientationMode(103);
        }

        settingAdapter.setItemSummary(R.id.setting_item_record_orientation, SettingItemFactory.getOrientationLabel(getContext()));
    }

    @Override
    public void onCheckedChanged(int viewId, boolean enable) {
        if (viewId == R.id.setting_item_invertcolor) {
            MediaRecordParams.getInstance(getContext()).setSrbEnabled(enable);
        } else if (viewId == R.id.setting_item_audioon) {
            reportClick("setting_item_audioon");
            // The storage time estimate is recomputed right after the audio change so the location
            // summary stays current.
            SettingItemFactory.setAudioSourceInternal(enable);
            refreshVideoLocationText();
        } else if (viewId == R.id.setting_item_hidefloatwhenrec) {
            reportClick("setting_item_hidefloatwhenrec");
            DurecConfig.getInstance(getContext()).setSfwwrEnabled(!enable);
        } else if (viewId == R.id.setting_item_onlyclosefloat) {
            // setOcfw stores the new value, then markUcocfwsShown is recorded on every toggle.
            DurecConfig.getInstance(getContext()).setOcfw(enable);
            DurecConfig.getInstance(getContext()).markUcocfwsShown();
        } else if (viewId == R.id.setting_item_screenshotnotnoti) {
            DurecConfig.getInstance(getContext()).setPnass(!enable);
        } else if (viewId == R.id.setting_item_homerec) {
            DurecConfig.getInstance(getContext()).setAsrbh(!enable);
        } else if (viewId == R.id.setting_item_srceenoffcontinue) {
            MediaRecordParams.getInstance(getContext()).setPrwsoEnabled(enable);
        } else if (viewId == R.id.setting_item_screenshot) {
            if (enable) {
                ScreenshotFloatController.enableScreenshot(getContext());
            } else {
                ScreenshotFloatController.disableScreenshot(getContext());
            }
        } else if (viewId == R.id.setting_item_showtouch) {
            SettingItemFactory.setAudioRecordEnabled(enable);

            // The system show_touches value is set to 1 only when the switch is turned on during a
            // recording. Turning it off always writes 0. Turning it on while idle leaves the
            // system value unchanged.
            if (enable && RecordService.getInstance(getContext()).isRecording()) {
                SystemSettings.putSystemInt(getContext(), "show_touches", 1);
            }
            if (!enable) {
                SystemSettings.putSystemInt(getContext(), "show_touches", 0);
            }
        } else if (viewId == R.id.setting_item_callerPauseRecording) {
            MediaRecordParams.getInstance(getContext()).setCprgEnabled(enable);
        } else if (viewId == R.id.setting_item_offer_notification) {
            // Turning the offer switch off shows a toast and resets the exposure count when there
            // is no splash notification. The isOne flag is stored for both on and off.
            if (!enable) {
                ToastUtil.showToast(R.string.durec_promotion_notfication_close_tips);

                if (!ReceiveAdConfig.getInstance(getContext()).hasSplashNotification()) {
                    ReceiveAdConfig.getInstance(getContext()).resetExposureCount();
                }
            }

            DurecConfig.getInstance(getContext()).setOne(enable);
        }
    }

    /**
     * The listener fields hold method references, so each dialog of a kind receives the same
     * listener object.
     */
    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> resolutionListener = this::onResolutionSelected;

    private void onResolutionSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // The selection is stored by list position, the storage time estimate is recomputed, and
        // the summary shows the label that was tapped.
        SettingItemFactory.selectResolution(position);
        refreshVideoLocationText();
        settingAdapter.setItemSummary(R.id.setting_item_resolution, itemInfo.label);
    }

    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> bitrateListener = this::onBitrateSelected;

    private void onBitrateSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // A bitrate change feeds estimateRecordSeconds directly, so the location text is refreshed
        // before the summary.
        SettingItemFactory.selectBitrate(position);
        refreshVideoLocationText();
        settingAdapter.setItemSummary(R.id.setting_item_bitrate, itemInfo.label);
    }

    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> framerateListener = this::onFramerateSelected;

    private void onFramerateSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // No estimate refresh is needed, because estimateRecordSeconds reads only the video
        // bitrate and the audio flag.
        SettingItemFactory.selectFramerate(position);
        settingAdapter.setItemSummary(R.id.setting_item_framerate, itemInfo.label);
    }

    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> countdownListener = this::onCountdownSelected;

    private void onCountdownSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // The countdown is stored by its label text rather than by its position.
        SettingItemFactory.setCountdown(getContext(), itemInfo.label);
        settingAdapter.setItemSummary(R.id.setting_item_countdown, itemInfo.label);
    }

    private String defaultValues[] = null;
    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> sdcardChooseListener = new SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo>() {
        @Override
        public void onItemClick(View view, int position, DialogItem.DialogItemInfo itemInfo) {
            handleItemClick(view, position, itemInfo);
        }

        public void handleItemClick(View view, int position, DialogItem.DialogItemInfo itemInfo) {
            // List positions are compared directly with the stored storage mode. Position 0 is
            // saved at once, while any other position must first be confirmed in the attention
            // dialog. Tapping the option that matches the current mode does nothing. For example,
            // with mode 0 current, tapping position 1 opens the dialog and tapping 0 is ignored.
            int currentStorageMode = RecordSpace.getStorageMode();
            if (position == 0) {
                if (currentStorageMode != position) {
                    saveStorageLocation(position, itemInfo.label);
                    PermissionPrefs.getInstance(getContext()).setSaveLocationChanged(true);
                }
            } else if (currentStorageMode != position) {
                showSdcardAttentionDialog(position, itemInfo.label);
            }
        }

        private void showSdcardAttentionDialog(final int position, String mode) {
            // The attention text includes the app name. Positive confirms the choice, negative
            // only dismisses, and the dialog can be cancelled.
            View attAlert = LayoutInflater.from(getContext()).inflate(R.layout.durec_settings_sdcard_choose_attention_layout, null);
            TextView attentionTextView = attAlert.findViewById(R.id.attention);
            attentionTextView.setText(getContext().getString(R.string.durec_choose_sdcard_dialog_attention, getString(R.string.app_name)));
            final String finalMode = mode;
            new CustomDialog.Builder(getContext())
                    .setView(attAlert)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_choose_sdcard_dialog_ok, (dialog, which) -> {
                        confirmSdcardChoice(position, finalMode, dialog, which);
                    })
                    .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                        dismissDialog(dialog, which);
                    })
                    .createAndShow();
        }

        private void confirmSdcardChoice(int position, String mode, DialogInterface dialog, int which) {
            // Saves first, then dismisses, then records that the save location changed, which is
            // the same flag the position 0 path sets.
            saveStorageLocation(position, mode);
            dialog.dismiss();
            PermissionPrefs.getInstance(getContext()).setSaveLocationChanged(true);
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private void saveStorageLocation(int position, String mode) {
            // The position is stored through setAutoRecordLevel, and the SAVE_LOCATION_CHANGED
            // broadcast reaches actionReceiver, which refreshes the shown path and estimate.
            DurecConfig.getInstance(getContext()).setAutoRecordLevel(position);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED"));
        }
    };

    private void onLanguageSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        String name = LanguageUtil.currentLanguageName();
        // Writes only when the tapped label differs from the current language name, updating both
        // DurecConfig and LanguageUtil.
        if (!TextUtils.equals(name, itemInfo.label)) {
            DurecConfig.getInstance(getContext()).setLanguage(itemInfo.label);
            LanguageUtil.setLanguage(itemInfo.label);
        }
    }

    private SettingListDialog.SettingItemClickListener<DialogItem.DialogItemInfo> recordModeListener = this::onLanguageSelected;

    private View createGuideView(Context context, boolean usage) {
        View layout = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance,
                null);
        // Usage mode shows the state text and hides the switch icon. Notify mode shows the icon
        // and hides the text.
        if (usage) {
            layout.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
            layout.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.text_state).setVisibility(View.GONE);
        }
        return layout;
    }

    private void reportClick(String name) {
        try {
            // Builds a payload such as {"click":"setting_item_bitrate"}. A JSONException is
            // printed and the event is skipped.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click", name);
            Analytics.getInstance().logEvent("setting_page_all_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showResolutionDialog() {
        // Each choice dialog preselects the label for the current value, so that label must match
        // one of the listed options exactly to show as selected.
        new DialogItem.Builder()
                .setOnItemClickListener(resolutionListener)
                .setItems(Arrays.asList(SettingItemFactory.getResolutionOptions()))
                .setSelectedItem(SettingItemFactory.getCurrentResolutionLabel())
                .setTitle(getString(R.string.durec_setting_resolution))
                .create(getContext())
                .show();
    }

    private void showBitrateDialog() {
        new DialogItem.Builder()
                .setOnItemClickListener(bitrateListener)
                .setItems(Arrays.asList(SettingItemFactory.getBitrateOptions(getContext())))
                .setSelectedItem(SettingItemFactory.getCurrentBitrateLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_bitrate))
                .create(getContext())
                .show();
    }

    private void showFramerateDialog() {
        new DialogItem.Builder()
                .setOnItemClickListener(framerateListener)
                .setItems(Arrays.asList(SettingItemFactory.getFramerateOptions(getContext())))
                .setSelectedItem(SettingItemFactory.getCurrentFramerateLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_framerate))
                .create(getContext())
                .show();
    }

    private void showCountdownDialog() {
        new DialogItem.Builder()
                .setOnItemClickListener(countdownListener)
                .setItems(Arrays.asList(getResources().getStringArray(R.array.durec_countdown)))
                .setSelectedItem(SettingItemFactory.getCurrentCountdownLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_countdown))
                .create(getContext())
                .show();
    }

    private void showRecordModeDialog() {
        String modes[] = new String[]{
                getString(R.string.durec_setting_record_mode_standard),
                getString(R.string.durec_setting_record_mode_basic)
        };

        String modeHints = getString(R.string.durec_setting_record_mode_standard_subtitle);
        String basicModeHint = getString(R.string.durec_setting_record_mode_basic_subtitle);

        // Subtitles run parallel to modes: index 0 is the standard hint and index 1 is the basic
        // hint.
        List<String[]> modeNames = new ArrayList<>(2);
        modeNames.add(new String[]{modeHints});
        modeNames.add(new String[]{basicModeHint});

        new DialogItem.Builder()
                .setOnItemClickListener(this::onRecordModeSelected)
                .setItems(Arrays.asList(modes))
                .setSubtitles(modeNames)
                .setSelectedItem(currentRecordModeName())
                .setTitle(getString(R.string.durec_setting_record_mode))
                .create(getContext())
                .show();
    }

    private void onRecordModeSelected(View view, int position, DialogItem.DialogItemInfo itemInfo) {
        // Position 0 stores encode level 0 and marks the Hrcbg flag shown. Position 1 stores level
        // 2. The summary is then re-read from the stored level rather than taken from the tapped
        // label.
        if (position == 0) {
            MediaRecordParams.getInstance(getContext()).setEncodeLevel(0);
            DurecConfig.getInstance(getContext()).markHrcbgShown();
        } else if (position == 1) {
            MediaRecordParams.getInstance(getContext()).setEncodeLevel(2);
        }

        settingAdapter.setItemSummary(R.id.setting_item_recordmode, currentRecordModeName());
    }

    // Encode level 2 is the basic mode; anything else shows as standard.
    private String currentRecordModeName() {
        String standardMode = getString(R.string.durec_setting_record_mode_standard);
        String simpleMode = getString(R.string.durec_setting_record_mode_basic);
        int encodeLevel = MediaRecordParams.getInstance(getContext()).getEncodeLevel();
        boolean isSimpleMode = encodeLevel != 0
                && 2 == encodeLevel;
        return isSimpleMode ? simpleMode : standardMode;
    }
}
