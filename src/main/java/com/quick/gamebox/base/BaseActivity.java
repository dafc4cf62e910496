/*
 * Base activity that sets the layout a subclass names, allows all operations in the thread policy,
 * reports app start to the push agent, and logs lifecycle and key events under one tag. When a
 * subclass turns on needBackgroundCheck, onStop records a flag and the next onResume clears it and
 * calls release(). onDestroy releases the presenter set through setView.
 */
package com.quick.gamebox.base;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;

import com.quick.gamebox.utils.Logger;
import com.trello.rxlifecycle3.components.support.RxFragmentActivity;
import com.umeng.message.PushAgent;

import java.util.List;

public abstract class BaseActivity<T extends WeakViewHolder<? extends BaseView>> extends RxFragmentActivity {

    private T presenter;
    /**
     * Static, so it holds the canonical name of whichever subclass instance ran onCreate last.
     */
    public static  String className;
    /**
     * Off by default; subclasses turn it on to use the stop/resume tracking of inBackground.
     */
    protected boolean needBackgroundCheck = false;
    protected boolean inBackground = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = getClass().getCanonicalName();
        setContentView(getLayoutId());
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected  void  onResume(){
        super.onResume();
        Logger.logError("showFromHomeBack", "resume : " + this);
        // The flag is reset before release(), so each stop that set it leads to at most one call.
        if(needBackgroundCheck && inBackground){
            inBackground  = false;
            release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logError("showFromHomeBack", "pause : " + this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logError("showFromHomeBack", "on key down : " + this + "   " + event.getAction());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false when no task is reported, or when the top activity is another class whose
     * package name is contained in this app's package name; otherwise true.
     */
    private boolean isAppInForeground(){
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager
                .getRunningTasks(1);
        boolean isTop = true;
        if(taskInfoList != null && taskInfoList.size() > 0){
            String currentPackageName = taskInfoList.get(0).topActivity.getClassName();
            String currentAppPackageName = taskInfoList.get(0).topActivity.getPackageName();
            Logger.logError("showFromHomeBack", "checkCurrentIsTop : " + currentPackageName);
            // Another activity of this app on top does not count as leaving
            if (!getClass().getName().equals(currentPackageName)) {
                if(getPackageName().contains(currentAppPackageName)) {
                    isTop = false;
                }
            }
        }else{
            isTop = false;
        }
        return  isTop;
    }

    @Override
    protected  void  onStop(){
        super.onStop();
        if(needBackgroundCheck){
            // inBackground takes the value of isAppInForeground(). For example, if another
            // activity of this app comes on top, the result is false, and the next resume does not
            // call release().
            if (isAppInForeground()) {
                inBackground = true;
            }else {
                inBackground = false;
            }
        }
        Logger.logError("showFromHomeBack", "onStop : " + this + "        background:" + inBackground);
    }

    /**
     * Empty hook that onResume calls after a tracked stop; subclasses override it.
     */
    protected void release(){

    }

    @Override
    protected void onDestroy() {
        if (null != presenter) {
            presenter.release();
        }
        inBackground = false;
        super.onDestroy();
    }

    protected abstract int getLayoutId();



    public T getPresenter() {
        return presenter;
    }

    /**
     * Stores the presenter that getPresenter returns and onDestroy releases.
     */
    public void setView(T view) {
        this.presenter = view;
    }
}
