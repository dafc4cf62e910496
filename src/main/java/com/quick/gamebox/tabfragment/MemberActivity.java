/*
 * Shows the member invitation screen. It fills the invite reward text and the counters from the
 * cached invite config and from MMKV values, fetches the user's status and, if none is cached, an
 * invite code through the VipModuleRequest singleton, and lets the user copy, share or redeem
 * codes. Request results reach dataBack, which only posts a message number to the WeakHandler;
 * onMessage then rereads MMKV and updates the views, so the request side and the screen share
 * state only through those MMKV keys. onCreate binds views and creates the handler before any
 * request starts, and onDestroy removes the listener that onCreate registers.
 */
package com.quick.gamebox.tabfragment;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.cms.InviteRewardConfig;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.common.WeakHandler;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.view.ColorTextView;
import com.quick.gamebox.vip.VipModuleRequest;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;

public class MemberActivity extends BaseActivity implements View.OnClickListener, WeakHandler.MessageCallback, VipModuleRequest.RequestDataBack{
    private ColorTextView colorText;
    private TextView personNumText;
    private TextView allDayText;
    private TextView leftDayText;
    private TextView inviteText;
    private TextView inviteCodeText;
    private TextView copyButton;
    private EditText codeInput;
    private TextView checkCodeButton;
    private WeakHandler handler;
    private ImageView backImage;
    private TextView titleText;
    private String tag = "MemberFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, true, R.color.commmon_E8E9EB);
        // The show event is reported on every onCreate, so an activity recreated by a
        // configuration change reports it again.
        EventReporter.getInstance().reportEvent("KEY_HOME_VIP_SHOW");
        bindViews();
        // dataBack posts to this handler without a null check, so it is created before
        // loadInviteData issues any request.
        handler = new com.quick.gamebox.common.WeakHandler(this);
        loadInviteData();
        VipModuleRequest.getInstance().registerDataChangeListener(this);
    }

    /**
     * A non-empty cached code is shown at once. If the code is missing or "", a new one is
     * requested, and the field stays blank until onMessage handles message 1, which rereads the
     * same key. User status is requested in both cases.
     */
    private void loadInviteData() {
        String code = MMKV.defaultMMKV().decodeString("vip_invite_code");
        if (TextUtils.isEmpty(code)) {
            VipModuleRequest.getInstance().requestInviteCode(this);
        } else {
            inviteCodeText.setText(MMKV.defaultMMKV().decodeString("vip_invite_code"));
        }
        VipModuleRequest.getInstance().getUserStates(this);
    }

    /**
     * Looks up the views, wires the click listeners and builds the two reward texts from
     * InviteRewardConfig. When that config is null or not enabled, the fixed strings "2" and "1"
     * stand in for inviteSuc and beInvitedSuc.
     */
    private void bindViews(){
        colorText = (ColorTextView) findViewById(R.id.text_invite_for_vip_color);
        personNumText = (TextView) findViewById(R.id.invite_person_num);
        allDayText = (TextView) findViewById(R.id.all_get_day);
        leftDayText = (TextView) findViewById(R.id.left_day);
        inviteText = (TextView) findViewById(R.id.member_fragment_invite);
        inviteCodeText = (TextView) findViewById(R.id.member_fragment_invite_code);
        copyButton = (TextView) findViewById(R.id.member_fragment_copy_btn);
        codeInput = (EditText) findViewById(R.id.input_et_code);
        checkCodeButton = (TextView) findViewById(R.id.member_fragment_check_code);
        backImage= findViewById(R.id.img_back);
        titleText= findViewById(R.id.title_tv);
        backImage.setOnClickListener(this);
        titleText.setText("会员");
        InviteRewardConfig vipAuth = InviteConfigManager.getInstance().getGameConfig();

        String suffix = getString(R.string.day_for_vip);
        // Example: with the config enabled and inviteSuc 5, inviteParamB becomes "5" followed by
        // the day_for_vip string; otherwise it is "2" followed by that string.
        String inviteParamA = "2";
        String inviteParamB = inviteParamA + suffix;
        if (vipAuth!=null && vipAuth.enabled){
            inviteParamB = vipAuth.inviteSuc + suffix;
        }

        // Both placeholders are filled with "1" and inviteParamB. The same two strings are then
        // passed to setTvs, paired index by index with two orange colors, and notifyTv runs only
        // after both setText and setTvs.
        String showText = String.format(getString(R.string.invite_person_for_vip),"1", inviteParamB);
        colorText.setTextColor(Color.parseColor("#666666"));
        colorText.setText(showText);
        colorText.setTvs(new String[]{"1", inviteParamB}, new Integer[]{Color.parseColor("#FF7238"), Color.parseColor("#FF7238")});
        colorText.notifyTv();
        inviteText.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        checkCodeButton.setOnClickListener(this);

        // Shows the counters already cached before getUserStates answers, using 0 for any key
        // never written.
        refreshStats();
        TextView tvRuleOne = (TextView) findViewById(R.id.tv_rule_one);
        String appName = AppUtils.getAppName(this);
        String titleA = "2";
        String titleB = "1";

        // The numbers become strings through + "". For example, inviteSuc 5 and beInvitedSuc 3
        // give the rule text the arguments appName, "5" and "3".
        if (vipAuth!=null && vipAuth.enabled){
            titleA = vipAuth.inviteSuc + "";
            titleB = vipAuth.beInvitedSuc + "";
        }
        tvRuleOne.setText(getString(R.string.vip_rule_one, appName, titleA, titleB));
    }

    /**
     * Is the only place the three counter views are written. Each value is an MMKV int that
     * defaults to 0, and the method runs at bind time and again on message 3.
     */
    private void refreshStats() {
        int inviteNum = MMKV.defaultMMKV().getInt("vip_invite_count", 0);
        personNumText.setText(inviteNum + "");
        String allDay = MMKV.defaultMMKV().getInt("vip_total_count", 0) + "";
        allDayText.setText(allDay);
        int leftDay = MMKV.defaultMMKV().getInt("vip_left_day", 0);
        leftDayText.setText(leftDay + "");
    }

    @Override
    public void dataBack(int code) {
        if (code == 1) {
            handler.sendEmptyMessage(1);
        } else if (code == 2) {
            handler.sendEmptyMessage(2);
        } else if (code == 3) {
            handler.sendEmptyMessage(3);
        }
    }
    @Override
    public void onMessage(Message msg) {
        // Messages can still arrive once the activity is finishing, and the views are left alone
        // then.
        if (isFinishing()){
            return;
        }
        switch (msg.what) {
            case 1:
                // The message carries no data, so the code is reread from MMKV.
                inviteCodeText.setText(MMKV.defaultMMKV().decodeString("vip_invite_code"));
                break;
            case 3:
                refreshStats();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch reports its click event before validating, so rejected attempts are counted
        // as well.
        if (v == checkCodeButton) {
            EventReporter.getInstance().reportEvent("KEY_HOME_VIP_INVITE_CHECK_CLICK");
            // Only a completely empty field is refused; text made only of spaces is sent to
            // checkInviteCode as typed.
            if (TextUtils.isEmpty(codeInput.getText().toString())) {
                ToastUtils.showToast(getString(R.string.please_input_code));
                return;
            }
            VipModuleRequest.getInstance().checkInviteCode(this, codeInput.getText().toString());
        } else if (v == inviteText) {
            EventReporter.getInstance().reportEvent("KEY_HOME_VIP_INVITE_CLICK");
            // Sharing and copying both check the code currently on screen, which stays blank until
            // a code is cached or message 1 arrives.
            if (TextUtils.isEmpty(inviteCodeText.getText())) {
                ToastUtils.showToastResId(R.string.fail_get_invite_code);
            } else {
                showShareDialog();
            }
        } else if (v == copyButton) {
            EventReporter.getInstance().reportEvent("KEY_HOME_VIP_INVITE_COPY_CLICK");
            if (TextUtils.isEmpty(inviteCodeText.getText())) {
                ToastUtils.showToastResId(R.string.fail_get_invite_code);
            } else {
                // The boolean returned by copyToClipboard chooses between the success toast and
                // the failure toast.
                if (DeviceUtils.copyToClipboard(inviteCodeText.getText().toString())) {
                    ToastUtils.showToastResId(R.string.copy_sucess);
                } else {
                    ToastUtils.showToastResId(R.string.copy_fail);
                }
            }
        }else if (v==backImage){
            finish();
        }
    }

    /**
     * Passed as the callback to every ShareAction built in shareTo. onResult reports the platform
     * name under the "type" field.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MemberActivity.this,"成功了",Toast.LENGTH_LONG).show();
            JSONObject jsonObject = JsonFields.putField(null, "type", platform.getName());
            EventReporter.getInstance().reportWithJson("KEY_HOME_VIP_INVITE_SUCCESS", jsonObject);
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // QQ and QZONE errors show the QQ message; every other platform, including both WeChat
            // targets, shows the WeChat message.
            if (platform.equals(SHARE_MEDIA.QQ) || platform.equals(SHARE_MEDIA.QZONE )){
                Toast.makeText(MemberActivity.this, MemberActivity.this.getResources().getText(com.zensavan.R.string.share_no_qq),Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MemberActivity.this, MemberActivity.this.getResources().getText(com.zensavan.R.string.share_no_wx),Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MemberActivity.this,"取消了",Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The dialog is shown before its window is customized, so the later setContentView replaces
     * the content the AlertDialog installs on show. Each of the four targets then shares,
     * dismisses the dialog and logs its own label.
     */
    private void showShareDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setPadding takes raw pixels, so the side margin is 50 px on every screen density.
        window.getDecorView().setPadding(50, 0, 50, 0);
        View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
        dialog.getWindow().setContentView(view);

        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The label passed to trackDialogClick is all that tells the four target clicks apart in
        // the report.
        view.findViewById(R.id.pyq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                dialog.dismiss();
                trackDialogClick("pyq");
            }
        });
        view.findViewById(R.id.wx_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(SHARE_MEDIA.WEIXIN);
                dialog.dismiss();
                trackDialogClick("wx");
            }
        });
        view.findViewById(R.id.qq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(SHARE_MEDIA.QQ);
                dialog.dismiss();
                trackDialogClick("qq");
            }
        });

        view.findViewById(R.id.qq_zone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(SHARE_MEDIA.QZONE);
                dialog.dismiss();
                trackDialogClick("qq_zone");
            }
        });
        // Reported once per dialog, after all listeners are attached.
        EventReporter.getInstance().reportEvent("KEY_HOMT_VIP_INVITE_DIALOG_SHOW");
    }

    /**
     * The only payload is a "type" field holding the given label.
     */
    private void trackDialogClick(String type) {
        JSONObject jsonObject = JsonFields.putField(null, "type", type);
        EventReporter.getInstance().reportWithJson("KEY_HOME_VIP_DIALOG_CLICK", jsonObject);
    }

    /**
     * Title, description and thumbnail come from fixed resources; only the URL depends on the
     * cached code and the channel. Results go to shareListener.
     */
    private void shareTo(SHARE_MEDIA platform) {
        UMWeb web = new UMWeb(getInviteUrl());
        web.setTitle(getResources().getString(R.string.invite_share_title));//标题
        web.setThumb(new UMImage(this, R.mipmap.share_merber));  //缩略图
        web.setDescription(getResources().getString(R.string.invite_share_content));//描述
        new ShareAction(this)
              .setPlatform(platform)
              .withMedia(web)
              .setCallback(shareListener)
            .share();
    }

    /**
     * Built from the MMKV-cached code and the app channel, not from the text shown on screen.
     */
    private String getInviteUrl() {
        return InviteConfigManager.getInstance().buildInviteUrl(MMKV.defaultMMKV().decodeString("vip_invite_code"), AppUtils.getChannel(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_member;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VipModuleRequest.getInstance().unregisterDataChangeListener(this);
    }
}
