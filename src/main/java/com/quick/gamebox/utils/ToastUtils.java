package com.quick.gamebox.utils;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.InviteConfigManager;

/**
 * Both toasts are single reused instances. Every custom call replaces the view on the one
 * customToast, so a new message replaces the one currently shown.
 */
public class ToastUtils {

    private static Toast sharedToast;
    private static Toast customToast;
    // Where a new Toast shows by default; customToast goes back there after a centered toast.
    private static int defaultGravity, defaultXOffset, defaultYOffset;

    /** Creates customToast on first use and keeps where it shows by default. */
    private static void ensureCustomToast() {
        if (customToast == null) {
            customToast = new Toast(MyApplication.initMainProcess());
            defaultGravity = customToast.getGravity();
            defaultXOffset = customToast.getXOffset();
            defaultYOffset = customToast.getYOffset();
        }
    }

    /**
     * 获取系统Toast
     * @param message
     * @param duration
     */
    private static Toast obtainToast(CharSequence message, int duration) {
        // The first call creates the toast. Later calls only change its text and duration.
        if (sharedToast == null) {
            sharedToast = Toast.makeText(MyApplication.initMainProcess(), message, duration);
        } else {
            sharedToast.setText(message);
            sharedToast.setDuration(duration);
        }
        return sharedToast;
    }

    /**
     * Text is "+" plus getAdSuc() plus "天"; a value of 3 shows "+3天". The toast is centered and
     * shown for the long duration.
     */
    public static Toast showDaysToast() {
        ensureCustomToast();
        LayoutInflater inflater = LayoutInflater.from(MyApplication.initMainProcess());
        View view = inflater.inflate(R.layout.new_toast_custom2, null);
        TextView tv = view.findViewById(R.id.tv_toast);
        tv.setText("+" + InviteConfigManager.getInstance().getAdSuc() + "天");
        customToast.setView(view);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.setDuration(Toast.LENGTH_LONG);
        customToast.show();
        return customToast;
    }
    /**
     * 短时间显示Toast
     */
    public static void showToastResId(int resId) {
        // resId must exist, or Resources throws NotFoundException.
        String message = MyApplication.initMainProcess().getResources().getText(resId).toString();
        makeToast(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(String message) {
        makeToast(message,Toast.LENGTH_SHORT);
    }

    public static void showCenterToast(String message) {
        ensureCustomToast();

        LayoutInflater inflater = LayoutInflater.from(MyApplication.initMainProcess());
        View view = inflater.inflate(com.zensavan.R.layout.toast_center, null);
        TextView tv = view.findViewById(R.id.tv_toast);
        // A null or empty message shows blank text.
        tv.setText(TextUtils.isEmpty(message) ? "" : message);
        customToast.setView(view);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.show();
    }
    /**
     * 长时间显示Toast
     */
    public static void showLongToast(String message) {
        makeToast(message,Toast.LENGTH_LONG);
    }

    public static void showLongToastResId(int resId) {
        String message = MyApplication.initMainProcess().getResources().getText(resId).toString();
        makeToast(message,Toast.LENGTH_LONG);
    }

    /**
     * 显示Toast
     */
    public static void showToastWithDuration(CharSequence message, int duration) {
        obtainToast(message, duration)
                .show();
    }

    /**
     * Duration is not set here, so it carries over from the previous use of customToast. Gravity
     * is reset to the default Toast position, as in makeToast.
     */
    public  static Toast showCustomToast(String msg){
        ensureCustomToast();
        LayoutInflater inflater = LayoutInflater.from(MyApplication.initMainProcess());
        View view = inflater.inflate(R.layout.toast_custom, null);
        TextView tv = view.findViewById(R.id.toast_custom_tv);
        tv.setText(msg);
        customToast.setView(view);
        customToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
        customToast.show();
        return customToast;
    }

    /**
     * All short and long helpers end up here. Gravity is reset to the default Toast position, so
     * an earlier showCenterToast or showDaysToast does not leave it centered. Creating a Toast
     * needs a thread with a Looper.
     */
    public  static Toast makeToast(String msg,int duration){
        ensureCustomToast();
        LayoutInflater inflater = LayoutInflater.from(MyApplication.initMainProcess());
        View view = inflater.inflate(R.layout.new_toast_custom, null);
        TextView tv = view.findViewById(R.id.tv_toast);
        tv.setText(TextUtils.isEmpty(msg) ? "" : msg);
        customToast.setView(view);
        customToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
        customToast.setDuration(duration);
        customToast.show();
        return customToast;
    }

}
