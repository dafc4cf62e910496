/*
 * Base for app activities. It draws a white, light status bar, wraps the base context with the
 * stored language, and finishes itself when the quit-app local broadcast arrives. onCreate runs a
 * fixed order: window styling, optional app launch, alias check, language, and receiver
 * registration. onDestroy then unregisters that receiver. Subclasses must return a non-empty
 * getActivityAlias and may override isTriggerStartProcess and enableInputMethodManagerClear to opt
 * out of the launch step and input-method cleanup.
 */
package com.zensavan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.InputMethodUtil;
import com.zensavan.util.LanguageUtil;
import com.zensavan.util.LocaleContextHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * -1 marks no open session; onStart stores the current time and onStop resets it to -1.
     */
    private long             mSessionStartTime = -1;
    /**
     * The same instance is registered and unregistered, so onDestroy removes exactly this
     * receiver; each live BaseActivity finishes itself on one broadcast.
     */
    private BroadcastReceiver mReceiver         = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.pelvalix.recorder.action.QUIT_APP", intent.getAction())) {
                BaseActivity.this.finish();
            }
        }
    };

    /**
     * Final, so subclasses cannot hook the persistable-bundle variant; it only forwards to the
     * platform.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21 (LOLLIPOP).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //透明状态栏
            Window window = getWindow();
            // The status bar color set below takes effect only with translucency cleared and
            // system bar backgrounds enabled.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_white));

            // The light-status-bar flag gives dark icons on the white bar and is honoured only
            // from API 23.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
            // Null unless a layout was already set before this point; then the fits-system-windows
            // step is skipped.
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false);
                ViewCompat.requestApplyInsets(mChildView);
            }
        }

        // Runs on every create unless a subclass returns false from isTriggerStartProcess.
        if (isTriggerStartProcess() && RecorderLauncher.isAllNeeded()) {
            RecorderLauncher.launchApp(this, false);
        }

        // An empty or null alias makes onCreate throw, so the activity fails to be created.
        checkAliasName();
        changeLanguage();

        registerReceiver();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before onCreate, so every resource this activity loads uses the stored
        // language; getLanguage is called with null as its argument.
        super.attachBaseContext(LocaleContextHelper.wrap(newBase,
                DurecConfig.getInstance(newBase).getLanguage(null)));
    }

    private void changeLanguage() {
        String lang = DurecConfig.getInstance(this).getLanguage(null);

        // A null language leaves the global language setting untouched.
        if (lang != null) {
            LanguageUtil.setLanguage(lang);
        }
    }

    private void checkAliasName() throws IllegalStateException {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException(
                    "Must not be return null or empty string for getActivityAlias()"
            );
        }
    }

    /**
     * 返回一个Activity alias 字符串，不能为空
     */
    abstract public String getActivityAlias();

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected boolean isTriggerStartProcess() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSessionStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSessionStartTime == -1) {
            return;
        }

        mSessionStartTime = -1;
    }

    /**
     * 吞掉分发Touch事件时抛出的异常
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only those two exception types are swallowed, and the event is then reported as
        // unhandled; any other exception still propagates.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public PackageManager getPackageManager() {
        // Always delegates to the application context instead of this activity's base context.
        return getApplicationContext().getPackageManager();
    }

    @Override
    protected void onDestroy() {
        if(enableInputMethodManagerClear()){
            InputMethodUtil.clear(this);
        }
        unRegisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter("com.pelvalix.recorder.action.QUIT_APP");
        // LocalBroadcastManager delivers only broadcasts sent within this process, so only the app
        // itself can trigger the finish.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unRegisterReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /***
     * Activity销毁时是否清理InputMethodManager。
     *
     * 如果子类自己在onDestroy方法中处理了，可以复写该方法返回false。
     */
    protected boolean enableInputMethodManagerClear(){
        return true;
    }
}
