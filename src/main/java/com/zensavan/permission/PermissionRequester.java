/*
 * Runs a runtime-permission request from start to finish and reports one boolean to the caller's
 * PermissionCallback on the main thread. The current grant state is checked first, and then the
 * request goes to AndPermission's system prompt. A first denial shows an explanation dialog. Its
 * confirm button either repeats the prompt or opens the settings page, while a denial on the
 * repeated prompt, a cancelled dialog or an unchanged settings page ends as denied. Only the first
 * permission in the array picks the dialog text, the failure toast, the analytics events and
 * whether a storage broadcast is sent. On API 23 and 24 with a 2005-type floating window, that
 * window is hidden while the request runs and shown again when it ends, and
 * RecordFlags.requestingPermission marks that interval.
 */
package com.zensavan.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.andpermission.AndPermission;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.LpPopupDialog;
import com.zensavan.view.ToastUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Holds no fields; each request's context, callback, page and permissions travel down the call
 * chain as arguments captured by the lambdas.
 */
public class PermissionRequester {

    /*------------------  外部调用的 api  -----------------*/


    /**
     * 申请权限
     * @param callback false,true 表示拿到权限
     */
    public static void requestPermissions(Context context, final PermissionCallback callback,final String page, String... permissions) {
        // Always passes needRemind=true, so an already granted set is reported at once without any
        // prompt.
        requestPermissionsWithRemind(context, callback,page,  true, permissions);
    }

    /**
     * The array is validated synchronously, so a null or empty list throws
     * IllegalArgumentException on the caller's thread before anything is queued; needRemind=false
     * skips the already-granted shortcut and always goes to the system prompt.
     */
    public static void requestPermissionsWithRemind(Context context, final PermissionCallback callback,final String page, boolean needRemind, String... permissions) {
        checkPermissionsNotEmpty(permissions);
        RecorderLog.logInfo("dypm","requestPermission:"+ Arrays.toString(permissions));
       final String[] finalPermissions=permissions;
       // The check and the prompt start are handed to ThreadHelper.execute; the callback is
       // invoked only from tasks later posted with runOnMain, not from this call.
       ThreadHelper.execute(()->{
           //先检查 permission
           checkAndRequest(needRemind,context,finalPermissions,callback,page);
       });
    }

    private static void checkAndRequest(boolean needRemind,Context context,String[] permissions,PermissionCallback callback,String page){
        RecorderLog.logInfo("dypm","requestPermission:"+needRemind+"   "+ AndPermission.hasPermission(context, permissions));
        // Short-circuits only when the caller asked for it and hasPermission reports the whole
        // array as held; e.g. [CAMERA] already granted with needRemind=true yields true with no
        // prompt.
        if (needRemind && AndPermission.hasPermission(context, permissions)) {
            RecorderLog.logInfo("dypm","hasPermission:"+ Arrays.toString(permissions));
            //直接拿到，回调
            ThreadHelper.runOnMain(()-> PermissionRequester.notifyGranted(callback));
        } else {
            RecorderLog.logInfo("dypm","startRequestPermission:"+ Arrays.toString(permissions));
            // true marks this as the first system prompt, so a denial here opens the explanation
            // dialog instead of ending the request.
            startSystemRequest(context, true, callback, page, permissions);
            // Runs after the prompt has been started; finishGranted and finishDenied later undo it
            // through suspendFloatingWindow.
            restoreFloatingWindow(context);
        }
    }

    /**
     * Used only by the already-granted shortcut; unlike finishGranted it sends no storage
     * broadcast and leaves the floating window alone.
     */
    private static void notifyGranted(PermissionCallback callback){
        if(callback!=null){
            callback.onComplete(true);
        }
    }

    /*------------------  内部使用  start-----------------*/

    private static void startSystemRequest(final Context context,boolean fromSystemConfig,final PermissionCallback callback, final String page, final String... permissions) {

        // fromSystemConfig is captured so both handlers know whether this was the first prompt
        // (true) or the repeat started from the explanation dialog (false).
        AndPermission.with(context).runtime().permission(permissions)
                .onGranted(permissionList -> {
                    PermissionRequester.onPermissionGranted(permissions,fromSystemConfig,context,callback,page,permissionList);
                })
                .onDenied(deniedPermissionList -> {
                    PermissionRequester.onPermissionDenied(permissions,fromSystemConfig,context, callback, page, deniedPermissionList);
                }).start();
    }

    private static void onPermissionDenied(final String[] permissions, boolean fromSystemDialog, final Context context, final PermissionCallback callback, final String page, List<String> deniedPermissionList) {
        RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" is denied; shouldRemind"+fromSystemDialog);
        // A first-prompt denial opens the explanation dialog, while a denial on the repeated
        // prompt ends the request, so the dialog appears at most once per request.
        if(fromSystemDialog) {// 直接拒绝，要提醒用户
            if(TextUtils.equals(permissions[0],Manifest.permission.READ_EXTERNAL_STORAGE) ||TextUtils.equals(permissions[0],Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                Analytics.getInstance().report("sys_sdcard_perssion_dialog_page");
            }
            PermissionRequester.showPermissionDialog(context, callback, page, permissions);
        }else{
            //提示框拒绝，静音拒绝
            PermissionRequester.scheduleDeniedResult(context,callback,page,permissions);
        }

    }

    private static void onPermissionGranted(String[] permissions, boolean first, Context context, PermissionCallback callback, String page, List<String> permissionList) {
        RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" is granted");
        // Both branches finish through scheduleSettingsResult; only the label differs, first
        // prompt versus repeated prompt.
        if (first) {
            scheduleSettingsResult(context, callback, page,"system_dialog", permissions);
        }else{
            scheduleSettingsResult(context, callback, page,"guide_dialog", permissions);
        }
    }

    /*-------------------------- 弹出权限提示 --------------------*/
    private static void checkPermissionsNotEmpty(String... permissions) {
        if (permissions == null || permissions.length == 0)
            throw new IllegalArgumentException("Please enter at least one permission.");
    }

    private static void showPermissionDialog(Context context, final PermissionCallback callback, final String page, final String... permissions) {
        // Dialogs and views are built on the main thread, whichever thread reported the denial.
        ThreadHelper.runOnMain(() -> {showDialogForContext(context, callback, page, permissions);});

    }

    private static void showDialogForContext(Context context, PermissionCallback callback, String page, String[] permissions) {
        // An Activity context hosts the dialog directly; otherwise a popup window is used when
        // AppPermissionChecker allows it, and DialogActivity hosts the dialog as the last resort.
        if (context instanceof Activity) {
            showSystemSettingsDialog(context, callback, page, permissions);
        } else if (AppPermissionChecker.getInstance().canShowPopupWindow(context) ) {
            showPopupDialog(context, callback, page, permissions);
        } else {
            showActivityDialog(context, callback, page, permissions);
        }
    }

    private static View createEmojiDialogView(Context context, String page, String... permissions) {
        // Inflated with a null parent, so the root's layout params are not applied; the title is
        // hidden and only the message shows.
        View root = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        root.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = root.findViewById(R.id.emoji_message);
        // The text depends only on permissions[0] and page; an unmatched permission yields an
        // empty message.
        messageView.setText(getPermissionMessage(context, permissions[0], page));
        return root;
    }

    /**
     * Same as createEmojiDialogView but with the layout used by the popup and DialogActivity
     * variants.
     */
    private static View createPermissionDialogView(Context context, String page, String... permissions) {
        View root = LayoutInflater.from(context).inflate(R.layout.dypermission_dialog_layout, null);
        root.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = root.findViewById(R.id.emoji_message);
        messageView.setText(getPermissionMessage(context, permissions[0], page));
        return root;
    }

    private static void showSystemSettingsDialog(final Context context, final PermissionCallback callback, final String page, final String... permissions) {
        View v = createEmojiDialogView(context, page, permissions);
        new CustomDialog.Builder(context)
                .setView(v)
                .setShowCloseButton(false)
                .setPositiveBtnBg(context.getDrawable(R.drawable.shape_video_del_btn))
                .setCancelable(true)
                .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                    // Reports the open click only when storage is the first permission, the same
                    // check onPermissionDenied uses for its dialog event.
                    if(TextUtils.equals(permissions[0],Manifest.permission.READ_EXTERNAL_STORAGE) ||TextUtils.equals(permissions[0],Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                        Analytics.getInstance().report("sys_sdcard_perssion_dialog_open_click");
                    }
                    // Confirm re-reads the grant state on a worker and dismisses the dialog; the
                    // result arrives later through the callback.
                    requestAfterSettings(context, callback, page, permissions);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                    // cancel() rather than dismiss() sends the negative button through the cancel
                    // listener below, so every cancel is reported as denied from one place.
                    dialog.cancel();
                })
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> {
                    scheduleDeniedResult(context, callback, page, permissions);
                })
                .createAndShow();
    }

    private static void showPopupDialog(final Context context, final PermissionCallback callback, final String page, final String... permissions) {
        LpPopupDialog.Builder builder = new LpPopupDialog.Builder(context);
        // Set to cancel on outside touch, and the listener below turns any cancel into a denied
        // result.
        builder.setView(createPermissionDialogView(context, page, permissions))
                .setCloseButtonVisible(true)
                .setCancelOnTouchOutside(true)
                .setCancelWhenHomeKeyDown(true)
                .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                    requestAfterSettings(context, callback, page, permissions);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                    dialog.cancel();
                })
                .setOnCancelListener(dialog -> {
                    scheduleDeniedResult(context, callback, page, permissions);
                }).show();
    }

    private static void showActivityDialog(final Context context, final PermissionCallback callback, final String page, final String... permissions) {
        // The builder is not shown here; it is passed to DialogActivity so the dialog can be
        // displayed from an Activity when the context is not one.
        CustomDialog.Builder builder =new CustomDialog.Builder(context)
                .setView(createPermissionDialogView(context, page, permissions))
                .setShowCloseButton(true)
                .setCancelable(true)
                .setPositiveBtnBg(context.getDrawable(R.drawable.shape_video_del_btn))
                .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                    requestAfterSettings(context, callback, page, permissions);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                    dialog.cancel();
                })
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> {
                    scheduleDeniedResult(context, callback, page, permissions);
                });

        DialogActivity.show(context,builder,true,true,null,null);
    }

    private static void requestAfterSettings(final Context context, final PermissionCallback callback, final String page, final String... permissions) {
       // The grant state is re-read on a ThreadHelper.execute task rather than in the click
       // handler.
       ThreadHelper.execute(()->{
           routeDeniedPermission(context, permissions, callback, page);
       });
    }

    private static void routeDeniedPermission(Context context,final String[] permissions,PermissionCallback callback,String page){
        // hasDenied chooses the settings page over another prompt; the repeat prompt uses
        // fromSystemConfig=false, so a second denial finishes as denied instead of reopening the
        // dialog.
        if(AndPermission.hasDenied(context,permissions)){
            RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" goToSettingPage");
            goToSettingPage(context, callback, page, permissions);
        }else{
            RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" request again");
            startSystemRequest(context, false, callback, page, permissions);
        }
    }

    private static void goToSettingPage(final Context context, final PermissionCallback callback, final String page,final String... permissions) {
        // onComeback fires on return from the settings screen, and onBackFromSettings decides the
        // outcome by reading the grant state again.
        AndPermission.with(context).runtime().setting().permission(permissions).onComeback(() -> {
            onBackFromSettings(context, permissions, callback, page);
        }).start();
    }

    private static void onBackFromSettings(Context context, String[] permissions, PermissionCallback callback, String page) {
        // Every listed permission must now be held; e.g. for [CAMERA, RECORD_AUDIO], granting only
        // CAMERA in settings ends as denied.
        boolean dangerousPermissionsGranted = AndPermission.hasPermission(context, permissions);
        RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" goToSettingPage back:"+dangerousPermissionsGranted);
        if (dangerousPermissionsGranted) {
            scheduleSettingsResult(context, callback, page, "system_setting" ,permissions);
        } else {
            //拒绝
            scheduleDeniedResult(context,callback,page,permissions);
        }
    }

    /**
     * Every granted outcome except the already-granted shortcut converges here and is finished on
     * the main thread.
     */
    private static void scheduleSettingsResult(final Context context, final PermissionCallback callback, final String page,final String fromType, final String... permissions) {
       ThreadHelper.runOnMain(()->{
           finishGranted(context, permissions, page, callback);
       });
    }

    private static void finishGranted(Context context,final String[] permissions, final String page,PermissionCallback callback) {
        // Shows the floating window again, on affected API levels, before the callback runs.
        suspendFloatingWindow(context);
        if(TextUtils.equals(permissions[0],Manifest.permission.READ_EXTERNAL_STORAGE) ||TextUtils.equals(permissions[0],Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            // The request's page becomes the broadcast's type extra.
            sendStorageGrantedBroadcastWithType(context, page);
        }
        RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" final granted");
        if(callback!=null){
            callback.onComplete(true);
        }
    }

    /**
     * Every denied outcome converges here: a denial on the repeated prompt, a cancelled
     * explanation dialog, or a return from settings without the permissions.
     */
    private static void scheduleDeniedResult(final Context context, final PermissionCallback callback, final String page, final String... permissions) {
        ThreadHelper.runOnMain(()->{
          finishDenied(permissions, context, callback, page);
        });
    }

    private static void finishDenied(String[] permissions,Context context,PermissionCallback callback,String page) {
        RecorderLog.logInfo("dypm","The permission:"+ Arrays.toString(permissions)+" final denied");
        suspendFloatingWindow(context);
        if(callback!=null){
            callback.onComplete(false);
        }
        // Shown after the callback has run; the text comes from permissions[0] and page.
        ToastUtil.showLongToast(getPermissionFailToast(permissions[0], page));
    }

    private static String getPermissionMessage(Context context, String permission, String page) {
        String message = "";
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE) || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The "splash" page gets a launch-specific storage text formatted with the app name;
            // any other page, including null, gets the general storage text.
            if(TextUtils.equals(page,"splash")){
                final String appName = context.getString(R.string.app_name);
                message = context.getString(R.string.durec_launch_access_storage_permission_message,appName);
            }else {
                message = context.getString(R.string.durec_access_storage_permission_message);
            }
        }else if (TextUtils.equals(permission + "", Manifest.permission.CAMERA)) {
            message = context.getString(R.string.durec_access_camera_permission_message);
        } else if (TextUtils.equals(permission + "", Manifest.permission.RECORD_AUDIO)) {
            message = context.getString(R.string.durec_no_microphone_permission_prompt);
        }
        return message;
    }

    private static int getPermissionFailToast(String permission, String page) {
        // Stays 0 for any permission other than storage, camera and audio.
        int messageId = 0;
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE) || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(TextUtils.equals(page,"splash")){
                messageId = R.string.durec_launch_access_storage_permission_fail_toast;
            }else{
                messageId = R.string.durec_access_storage_permission_fail_toast;
            }

        }else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            messageId = R.string.durec_access_camera_permission_fail_toast;
        } else if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            messageId = R.string.durec_access_record_audio_permission_fail_toast;
        }
        return messageId;
    }

    /*-----------------------广播和其他操作  ---------------------*/

    public static void sendStorageGrantedBroadcast(Context context) {
        // StoragePaths is reset before the broadcast is sent.
        StoragePaths.reset();
        Intent intent = new Intent("action_storage_permission_granted");
        // LocalBroadcastManager delivers only to receivers registered in this app process; this
        // variant carries no type extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Called from finishGranted with the request's page as type, so receivers can tell which
     * screen asked for storage.
     */
    public static void sendStorageGrantedBroadcastWithType(Context context, String type) {
        StoragePaths.reset();
        Intent intent = new Intent("action_storage_permission_granted");
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Sets RecordFlags.requestingPermission and dismisses the floating window shown with 110, on
     * the main thread; called when a system prompt starts.
     */
    private static void restoreFloatingWindow(Context context) {
        if (needsFloatingWindowWorkaround(context)) {
            ThreadHelper.runOnMain(() -> {
                enableFloatingWindow();
            });
        }
    }

    private static void enableFloatingWindow() {
        RecordFlags.requestingPermission = true;
        GlobalFloatWindowManager.dismiss(110);
    }

    /**
     * Called when a request finishes: clears requestingPermission and shows the window with 110
     * again, undoing restoreFloatingWindow.
     */
    private static void suspendFloatingWindow(Context context) {
        if (needsFloatingWindowWorkaround(context)) {
            ThreadHelper.runOnMain(()->{
                disableFloatingWindow(context);
            });
        }
    }

    private static void disableFloatingWindow(Context context) {
        RecordFlags.requestingPermission = false;
        GlobalFloatWindowManager.show(context, 110, null);
    }

    // Android 6.0 - 7.0 with a floating window of type 2005 (TYPE_TOAST)
    private static boolean needsFloatingWindowWorkaround(Context context) {
        // M is API 23 and N_MR1 is API 25, so only API 23 and 24 qualify.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && AppPermissionChecker.getInstance().getWindowType(context) == 2005;
    }

    /*----------------------  公用接口  -----------------------*/
    public interface PermissionCallback {
        /**
         * true when the requested permissions are held at the end, false for any denied or
         * cancelled outcome; invoked on the main thread.
         */
        void onComplete(boolean granted);
    }
}
