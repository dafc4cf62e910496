/*
 * Shows an invite-for-VIP screen: the reward text, the user's own invite code, the invite
 * counters, a field for entering someone else's code, and a share dialog that sends an invite link
 * to a chosen platform. Cached values in the default MMKV store fill the views first, and
 * VipModuleRequest is asked for a code when none is cached and for the user's current state.
 * Results come back through dataBack as small integer codes, which are turned into handler
 * messages so that onMessage updates the views. The activity registers as a data-change listener
 * in onCreate and unregisters in onDestroy.
 */
package com.quick.gamebox.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.cms.InviteRewardConfig;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.common.WeakHandler;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.view.ColorTextView;
import com.quick.gamebox.vip.VipModuleRequest;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;

/**
 * Acts as its own click listener, handler callback and request callback, so every network result
 * and button press ends up in a method of this class.
 */
public class GameQueueInviteActivity extends BaseActivity implements View.OnClickListener,
        WeakHandler.MessageCallback, VipModuleRequest.RequestDataBack {
    private ColorTextView inviteTipView;
    private TextView inviteNumView;
    private TextView allGetDayView;
    private TextView leftDayView;
    private TextView inviteButton;
    private TextView inviteCodeView;
    private TextView copyButton;
    private EditText codeInput;
    private TextView checkCodeButton;
    /**
     * Carries request results from dataBack into onMessage; it is created in onCreate before any
     * request is started.
     */
    private WeakHandler handler;
    private String TAG = "GameQueueInviteActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_member;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, true, R.color.commmon_white);
        initViews();
        // Created before initInviteCode, because that method starts requests whose dataBack
        // callbacks post to this handler.
        handler = new WeakHandler(this);
        initInviteCode();
        // Paired with the unregister call in onDestroy.
        VipModuleRequest.getInstance().registerDataChangeListener(this);

        EventReporter.getInstance().reportEvent("KEY_HOME_VIP_SHOW");
    }

    /**
     * 初始化邀请码
     */
    private void initInviteCode() {
        // The code is requested from the server only when none is cached; otherwise the cached
        // value is shown at once.
        if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("vip_invite_code"))) {
            VipModuleRequest.getInstance().requestInviteCode(this);
        }else{
            inviteCodeView.setText(MMKV.defaultMMKV().decodeString("vip_invite_code"));
        }
        // The user's state is requested whether or not a code was cached.
        VipModuleRequest.getInstance().getUserStates(this);
    }

    private void initViews() {
        inviteTipView = (ColorTextView) findViewById(R.id.text_invite_for_vip_color);
        inviteNumView = (TextView) findViewById(R.id.invite_person_num);
        allGetDayView = (TextView) findViewById(R.id.all_get_day);
        leftDayView = (TextView) findViewById(R.id.left_day);
        inviteButton = (TextView) findViewById(R.id.member_fragment_invite);
        inviteCodeView = (TextView) findViewById(R.id.member_fragment_invite_code);
        copyButton = (TextView) findViewById(R.id.member_fragment_copy_btn);
        codeInput = (EditText) findViewById(R.id.input_et_code);
        checkCodeButton = (TextView) findViewById(R.id.member_fragment_check_code);

        String day = getString(R.string.day_for_vip);

        InviteRewardConfig config = InviteConfigManager.getInstance().getGameConfig();
        String dayNum;
        // With an enabled config the reward days come from config.inviteSuc; for example, 3 gives
        // "3" followed by the day string. With no config or a disabled one the text falls back to
        // "2".
        if (config != null && config.enabled) {
            dayNum = config.inviteSuc + day;
        } else {
            dayNum = "2" + day;
        }

        String inviteMsg = getString(R.string.invite_person_for_vip);
        // The format string takes two arguments, the person count, which is fixed at "1", and the
        // day text built above.
        inviteMsg = String.format(inviteMsg, "1", dayNum);

        // Sets the base grey colour for the whole tip; the two substrings below get their own
        // colour on top of it.
        inviteTipView.setTextColor(Color.parseColor("#666666"));//设置全局字体颜色
        inviteTipView.setText(inviteMsg);
        // Each substring in the first array is paired with the colour at the same index in the
        // second, so both numbers in the tip share one highlight colour.
        inviteTipView.setTvs(new String[]{"1", dayNum}, new Integer[]{Color.parseColor("#FF7238"), Color.parseColor("#FF7238")});
        inviteTipView.notifyTv();

        inviteButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        checkCodeButton.setOnClickListener(this);

        // Fills the counters from the cache before the server replies, so the screen is not blank
        // while it waits.
        refreshCounts();

        TextView tvRuleOne = (TextView) findViewById(R.id.tv_rule_one);
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // These defaults match the fallback used for dayNum above and apply when the config is
        // missing or disabled.
        String dayInviterConfig = "2";
        String dayInvitedConfig = "1";
        if (config != null && config.enabled) {
            dayInviterConfig = config.inviteSuc + "";
            dayInvitedConfig = config.beInvitedSuc + "";
        }
        // The rule text takes the app label, the inviter's reward days and the invitee's reward
        // days, in that order.
        tvRuleOne.setText(getString(R.string.vip_rule_one, appName, dayInviterConfig, dayInvitedConfig));
    }

    /**
     * 展示邀请奖励
     */
    private void refreshCounts() {
        // Each counter defaults to 0 when it has never been stored.
        int inviteCount = MMKV.defaultMMKV().getInt("vip_invite_count", 0);
        inviteNumView.setText(inviteCount + "");
        String allDay = MMKV.defaultMMKV().getInt("vip_total_count", 0) + "";
        allGetDayView.setText(allDay);
        int leftDay = MMKV.defaultMMKV().getInt("vip_left_day", 0);
        leftDayView.setText(leftDay + "");
    }


    @Override
    public void dataBack(int back) {
        // Only codes 1 to 3 are forwarded as messages; any other code is dropped. Passing the code
        // through the handler keeps the view updates in onMessage, not in the request callback.
        if (back == 1) {
            handler.sendEmptyMessage(1);
        } else if (back == 2) {
            handler.sendEmptyMessage(2);
        } else if (back == 3) {
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Messages that arrive after the activity has begun to finish are ignored, so no view of a
        // closing screen is touched.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 1:
                // The callback carries only a status number, so the new code is read back from the
                // store.
                inviteCodeView.setText(MMKV.defaultMMKV().decodeString("vip_invite_code"));
                break;
            case 2:
                // Code 2 is received but changes no view.
                break;
            case 3:
                // Code 3 redraws the three counters from the cached values.
                refreshCounts();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(final View view) {
        // The buttons are matched by identity against the fields bound in initViews.
        if (view == checkCodeButton) {
            // Only an exactly empty field is rejected; text made of spaces is sent as it is.
            if (TextUtils.isEmpty(codeInput.getText().toString())) {
                ToastUtils.showToast(getString(R.string.please_input_code));
                return;
            }
            VipModuleRequest.getInstance().checkInviteCode(this, codeInput.getText().toString());
        } else if (view == inviteButton) {
            showShareDialog();
        } else if (view == copyButton) {
            // Copying is refused while the code view is still empty, for example before the code
            // request has answered.
            if (TextUtils.isEmpty(inviteCodeView.getText())) {
                ToastUtils.showToastResId(R.string.fail_get_invite_code);
            } else {
                if (DeviceUtils.copyToClipboard(inviteCodeView.getText().toString())) {
                    ToastUtils.showToastResId(R.string.copy_sucess);
                } else {
                    ToastUtils.showToastResId(R.string.copy_fail);
                }
            }
        }
    }

    private void showShareDialog() {
        // The dialog is shown before its window is changed, so the custom layout set below takes
        // the place of the default alert content.
        final AlertDialog dialog = new AlertDialog.Builder(this).create(); // 创建对话框
        dialog.show(); // 显示对话框
        Window window = dialog.getWindow();
        // A transparent background with 50-pixel side padding lets the inflated layout draw its
        // own shape.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(50, 0, 50, 0);


        View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
        dialog.getWindow().setContentView(view); // 显示自定义布局

        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        // Each platform entry follows the same steps: start the share, close the dialog, then
        // report which entry was tapped.
        view.findViewById(R.id.pyq_view).setOnClickListener(new View.OnClickListener() {//朋友圈
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                dialog.dismiss();
                reportShare("pyq");
            }
        });

        view.findViewById(R.id.wx_view).setOnClickListener(new View.OnClickListener() {//微信
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.WEIXIN);
                dialog.dismiss();
                reportShare("wx");
            }
        });

        view.findViewById(R.id.qq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.QQ);
                dialog.dismiss();
                reportShare("qq");
            }
        });
        view.findViewById(R.id.qq_zone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.QZONE);
                dialog.dismiss();
                reportShare("qq_zone");
            }
        });
        // Reported once each time the dialog opens, separately from the per-platform click events.
        EventReporter.getInstance().reportEvent("KEY_HOME_MINE_SHARE_DIALOG_SHOW");
    }

    private void reportShare(String key){
        // The chosen platform key ("pyq", "wx", "qq" or "qq_zone") is sent under the "type" field
        // of the click event.
        JSONObject jsonObject = JsonFields.putField(null, "type", key);
        EventReporter.getInstance().reportWithJson("KEY_HOME_MINE_SHARE_DIALOG_CLICK", jsonObject);
    }

    /**
     * Reports the share outcome with a long toast; onStart does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(GameQueueInviteActivity.this, "成功了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(GameQueueInviteActivity.this, "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(GameQueueInviteActivity.this, "取消了", Toast.LENGTH_LONG).show();
        }
    };

    private void shareTo(SHARE_MEDIA shareMedia) {
        // The link is built from the stored invite code and the app's channel.
        String url = getInviteUrl();
        UMWeb web = new UMWeb(url);
        web.setTitle(getResources().getString(R.string.invite_share_title));
        // Every share carries the same title, thumbnail and description; only the target platform
        // changes.
        web.setThumb(new UMImage(this, R.mipmap.share_merber));
        web.setDescription(getResources().getString(R.string.invite_share_content));

        // The share listener defined above receives the outcome of this share.
        new ShareAction(this).setPlatform(shareMedia).withMedia(web).setCallback(shareListener).share();
    }

    private String getInviteUrl() {
        String code = MMKV.defaultMMKV().decodeString("vip_invite_code");
        String channel = AppUtils.getAppChannel(this);
        return InviteConfigManager.getInstance().buildInviteUrl(code, channel);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops VipModuleRequest from calling back into an activity that has been destroyed.
        VipModuleRequest.getInstance().unregisterDataChangeListener(this);
    }
}
