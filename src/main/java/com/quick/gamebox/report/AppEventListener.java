/*
 * Implements the library's StatReportCallback by forwarding each report to the EventReporter
 * singleton. It sends a publish click either to video selection or to login, depending on a stored
 * flag.
 */
package com.quick.gamebox.report;

import android.content.Context;
import android.content.Intent;

import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.publish.SelectVideoActivity;
import com.zensavan.StatReportCallback;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;

/**
 * 事件上报实现类
 *
 */
public class AppEventListener implements StatReportCallback {
    /**
     * JSON 数据上报实现
     *
     * @param key  上报的 key
     * @param json 上报的数据
     */
    @Override
    public void onReportJson(String key, JSONObject json) {
        EventReporter.getInstance().reportWithJson(key, json);
    }

    /**
     * 事件上报实现
     *
     * @param event 上报的事件
     */
    @Override
    public void onReportEvent(String event) {
        // Sent as eventValue "1" through EventReporter.reportEvent.
        EventReporter.getInstance().reportEvent(event);
    }

    /**
     * 数据上报实现
     *
     * @param key   上报的 key
     * @param value 上报的数据
     */
    @Override
    public void onReportValue(String key, String value) {
        EventReporter.getInstance().reportWithValue(key, value);
    }

    @Override
    public void onPublishClick(Context context) {
        // The login flag is read from MMKV and is false when never written, so a fresh install
        // goes to the login screen.
        boolean isLogin = MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
        if (isLogin) {
            context.startActivity(new Intent(context, SelectVideoActivity.class));
        } else {
            Intent loginIntent = new Intent(context, LoginThirdActivity.class);
            // The extra tells the login screen the user came from publish. Only this branch
            // reports an event, the login page show.
            loginIntent.putExtra("LOGIN_JUMP_FROM", "publish");
            context.startActivity(loginIntent);
            EventReporter.getInstance().reportEvent("KEY_PUBLISH_CLICK_LOGINPAGE_SHOW");
        }
    }
}
