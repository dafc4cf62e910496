/*
 * Runs third-party sign-in with WeChat or QQ. A tap on either button first checks that the
 * platform app is installed, then asks Umeng for the user's profile. The profile map, plus the
 * platform name, goes to the backend. A reply with code "200" and a user object is written to
 * MMKV, "loginsuccess" is posted on EventBus, and the screen closes. Every failure along the way,
 * from Umeng, the request or the reply, shows the same login_failed toast.
 */
package com.quick.gamebox.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.report.EventReporter;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * WeChat / QQ sign-in: the platform's profile (through Umeng) is sent to "users/login"; the reply
 * gives the accessToken and user, which are kept in MMKV (the keys MineUpDetailActivity clears on
 * logout). The extra LOGIN_JUMP_FROM tells where the user came from (mine, like, publish, ...).
 */
public class LoginThirdActivity extends BaseActivity {

    /**
     * Read once in onCreate from the intent, and null when the caller set no extra; it is only
     * handed out through getJumpFrom.
     */
    private String jumpFrom;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_third;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jumpFrom = getIntent().getStringExtra("LOGIN_JUMP_FROM");
        // Counts each creation of the page, so a recreation, for example on rotation, reports the
        // event again.
        EventReporter.getInstance().reportEvent("KEY_LOGIN_PAGE_SHOW");
        findViewById(R.id.login_back).setOnClickListener(v -> finish());
        findViewById(R.id.login_wx).setOnClickListener(v -> login(SHARE_MEDIA.WEIXIN));
        findViewById(R.id.login_qq).setOnClickListener(v -> login(SHARE_MEDIA.QQ));
    }

    private void login(final SHARE_MEDIA platform) {
        // Without the app, Umeng cannot authorise, so a toast names the missing app (QQ, else
        // WeChat) and no request starts.
        if (!UMShareAPI.get(this).isInstall(this, platform)) {
            Toast.makeText(this, getResources().getText(platform == SHARE_MEDIA.QQ
                    ? com.zensavan.R.string.share_no_qq : com.zensavan.R.string.share_no_wx), Toast.LENGTH_SHORT).show();
            return;
        }
        UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
                sendLogin(platform, data);
            }

            @Override
            public void onError(SHARE_MEDIA media, int action, Throwable t) {
                Toast.makeText(LoginThirdActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }

            // A cancel from the user shows nothing and leaves the page open for another try.
            @Override
            public void onCancel(SHARE_MEDIA media, int action) {
            }
        });
    }

    private void sendLogin(final SHARE_MEDIA platform, Map<String, String> data) {
        HashMap<String, String> map = new HashMap<>();
        if (data != null) {
            // A null profile from Umeng still sends a request that carries only the platform name.
            map.putAll(data);
        }
        // Put after putAll, so it replaces any "platform" key that Umeng's profile map may
        // contain.
        map.put("platform", platform.getName());
        RequestManager.getInstance(this).request("users/login", 2, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqFailed(String error) {
                Toast.makeText(LoginThirdActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReqSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject message = json.optJSONObject("message");
                    JSONObject user = json.optJSONObject("result");
                    // Only a reply like {"message":{"code":"200"},"result":{...}} gets past this
                    // check; code "500", no message or no result object all end in the failure
                    // toast.
                    if (message == null || !"200".equals(message.optString("code")) || user == null) {
                        Toast.makeText(LoginThirdActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MMKV mmkv = MMKV.defaultMMKV();
                    // optString stores "" rather than null for fields the reply lacks.
                    mmkv.putString("accessToken", user.optString("accessToken"));
                    mmkv.putString("KEY_UID_CODE", user.optString("userId"));
                    mmkv.putString("KEY_NAME_CODE", user.optString("userName"));
                    mmkv.putString("KEY_GENDER_CODE", user.optString("sex"));
                    mmkv.putString("KEY_ICONURL_CODE", user.optString("avatar"));
                    mmkv.putString("KEY_LOGINPLATFORM_CODE", platform.getName());
                    // Written after all the profile keys, so a reader that checks this flag finds
                    // them already set.
                    mmkv.putBoolean("KEY_ISLOGINSUCEESS_CODE", true);
                    // Posted before finish so that listeners learn of the login while this page is
                    // still open.
                    EventBus.getDefault().post("loginsuccess");
                    finish();
                } catch (Exception e) {
                    Toast.makeText(LoginThirdActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public String getJumpFrom() {
        return jumpFrom;
    }
}
