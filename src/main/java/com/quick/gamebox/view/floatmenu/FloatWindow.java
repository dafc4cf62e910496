/*
 * Shows a game overlay whose left and right panels open a centered settings dialog or trigger a
 * stop callback. The dialog has two tabs. The control tab switches stream quality through
 * DeviceControl, and the helper tab shows a local FAQ page in a WebView. Tapping the control tab
 * ten times within two seconds reveals a hidden label that holds the device ID parsed from the
 * device token. setDeviceControl must be called before any quality change. On teardown,
 * onDestoryed closes the menu dialog and destroys the WebView.
 */
package com.quick.gamebox.view.floatmenu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.yd.elvetia.gameboxlib.DeviceControl;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWindow extends BaseFloatDailog implements View.OnClickListener {

    private String TAG = "FloatWindow";

    /**
     * Built once in the constructor and reused for every opening.
     */
    private Dialog mMenuDialog;
    private View mMenuDialogContentView;

    private LinearLayout dialogSetting;

    private LinearLayout controlGroup;
    private LinearLayout helperGroup;

    private TextView controlGame;
    private TextView gamehelper;
    private ImageView close;
    private TextView videoSuper;
    private TextView videoHigh;
    private TextView videoNormal;
    private WebView helperWeb;
    private DeviceControl mDeviceControl;

    IOnItemClicked itemClickedListener;
    private TextView leftBackText;
    private TextView rightBackText;
    private FlowBtnClick flowBtnClick;
    private Activity activity;

    /**
     * A hidden label that shows the parsed device ID after the rapid-tap gesture; it is hidden
     * again each time the dialog closes.
     */
    private TextView test_deviceID;

    public FloatWindow(Activity activity, int width, int height, IOnItemClicked itemClickedListener) {
        super(activity, width, height);
        this.activity = activity;
        this.itemClickedListener = itemClickedListener;
        // The menu dialog and its WebView are created up front, so each later panel click only
        // shows the dialog.
        initDialog();
    }

    private void initDialog() {
        mMenuDialog = new Dialog(getContext(), R.style.MyTheme_CustomDialog_MenuDialog);

        mMenuDialogContentView = mMenuDialog.getLayoutInflater().inflate(R.layout.cloud_phone_float_menu_panel, null, false);
        mMenuDialog.setContentView(mMenuDialogContentView);
        // Both cancel (back key or outside touch) and dismiss hide the device ID label, so it
        // never reappears on the next opening.
        mMenuDialog.setOnCancelListener(dialog -> {
            if (test_deviceID != null) {
                test_deviceID.setVisibility(View.GONE);
            }
        });
        mMenuDialog.setOnDismissListener(dialog -> {
            if (test_deviceID != null) {
                test_deviceID.setVisibility(View.GONE);
            }
        });
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mMenuDialog.getWindow().getAttributes();
        mMenuDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        params.gravity = Gravity.CENTER;
        // The dialog is fixed at 400 x 260 dp, converted to pixels for this context.
        params.width = UiUtils.dpToPx(getContext(), 400f);
        params.height = UiUtils.dpToPx(getContext(), 260f);
        mMenuDialog.getWindow().setAttributes(params);
        mMenuDialog.setCanceledOnTouchOutside(true);


        close = mMenuDialogContentView.findViewById(R.id.game_setting_dialog_close);
        controlGame = mMenuDialogContentView.findViewById(R.id.game_dialog_control);
        gamehelper = mMenuDialogContentView.findViewById(R.id.game_dialog_helper);
        controlGroup = mMenuDialogContentView.findViewById(R.id.ll_control);
        helperGroup = mMenuDialogContentView.findViewById(R.id.game_setting_dialog_hepler);
        videoSuper = mMenuDialogContentView.findViewById(R.id.game_dialog_tv_super);
        videoHigh = mMenuDialogContentView.findViewById(R.id.game_dialog_tv_high);
        videoNormal = mMenuDialogContentView.findViewById(R.id.game_dialog_tv_normal);
        dialogSetting = mMenuDialogContentView.findViewById(R.id.game_setting_dialog_setting);
        helperWeb = mMenuDialogContentView.findViewById(R.id.helper_web);
        test_deviceID = mMenuDialogContentView.findViewById(R.id.test_deviceID);
        controlGame.setTextColor(getContext().getResources().getColor(R.color.color_common_title_text));
        // The control tab is highlighted and the auto-quality option is preselected, which matches
        // the quality requested below.
        videoSuper.setSelected(true);
        if (mDeviceControl != null) {
            mDeviceControl.switchQuality("GRADE_LEVEL_AUTO");
        }
        // This class is the click listener for every dialog control; onClick tells them apart by
        // identity.
        close.setOnClickListener(this);
        controlGame.setOnClickListener(this);
        gamehelper.setOnClickListener(this);
        videoSuper.setOnClickListener(this);
        videoHigh.setOnClickListener(this);
        videoNormal.setOnClickListener(this);
        initWEb();
    }

    private void initWEb() {
        helperWeb.setBackgroundColor(Color.TRANSPARENT);
        // Drops any JavaScript bridge objects registered under these three names before the page
        // loads.
        helperWeb.removeJavascriptInterface("accessibility");
        helperWeb.removeJavascriptInterface("accessibilityTraversal");
        helperWeb.removeJavascriptInterface("searchBoxJavaBridge_");

        WebSettings settings = helperWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        // Page loads bypass the cache and go to their source each time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);//设置可以支持缩放
        settings.setSavePassword(false);

        helperWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        helperWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        helperWeb.getSettings().setJavaScriptEnabled(true);
        // Loads the bundled FAQ asset with the query id=2 as soon as the dialog is built, before
        // it is first shown.
        helperWeb.loadUrl("file:///android_asset/faq.trans.html?id=2");
    }

    @Override
    protected View getLeftView(LayoutInflater inflater, View.OnTouchListener listener) {
        View inflate = inflater.inflate(R.layout.game_flow_left, null);
        RelativeLayout gameSetting = (RelativeLayout) inflate.findViewById(R.id.game_setting);
        gameSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each settings tap on the left panel is reported as an event before the menu
                // collapses and the dialog opens.
                EventReporter.getInstance().reportEvent("KEY_FLOAT_SETTING_CLICK");
                openOrCloseMenu();
                showSettingDialog();
            }
        });
        RelativeLayout gameStop = (RelativeLayout) inflate.findViewById(R.id.game_stop);
        gameStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportEvent("KEY_FLOAT_QUIT_CLICK");
                openOrCloseMenu();
                // The stop action is delegated; if no FlowBtnClick is set, the tap only collapses
                // the menu.
                if (flowBtnClick != null) {
                    flowBtnClick.stopClick();
                }
            }
        });
        return inflate;
    }

    private void showSettingDialog() {
        // The dialog is not shown on a finishing Activity, which also covers the left panel path,
        // since that path does no check of its own.
        if (activity.isFinishing() == false) {
            mMenuDialog.show();
        }
    }

    @Override
    protected View getRightView(LayoutInflater inflater, View.OnTouchListener listener) {
        View inflate = inflater.inflate(R.layout.game_flow_right, null);
        RelativeLayout gameSetting = (RelativeLayout) inflate.findViewById(R.id.game_setting);
        gameSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right panel does the same as the left, but without event reporting and with
                // its own finishing check.
                if(activity.isFinishing() == false) {
                    openOrCloseMenu();
                    showSettingDialog();
                }
            }
        });
        RelativeLayout gameStop = (RelativeLayout) inflate.findViewById(R.id.game_stop);
        gameStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.isFinishing() == false) {
                    openOrCloseMenu();
                    if (flowBtnClick != null) {
                        flowBtnClick.stopClick();
                    }
                }
            }
        });
        return inflate;
    }

    @Override
    protected View getLogoView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.game_flow_logo, null);
    }

    @Override
    protected void resetLogoViewSize(int STATE, View mIcon) {
        mIcon.clearAnimation();
        mIcon.setTranslationX(0);
        mIcon.setScaleX(1.0f);
        mIcon.setScaleY(1.0f);
    }

    @Override
    public void shrinkLeftLogoView(View view) {
        // Shifts the docked logo left by half its width; for example, a 120 px view moves to -60
        // px, and integer division drops odd remainders.
        view.setTranslationX(-view.getWidth() / 2);
    }

    @Override
    public void shrinkRightLogoView(View view) {
        // The mirror image of the left case: the same 120 px logo moves to +60 px.
        view.setTranslationX(view.getWidth() / 2);
    }

    @Override
    public void leftViewOpened(View view) {
        // Panel open and close events are forwarded to the listener from the constructor, which
        // must not be null.
        itemClickedListener.onExpand();
    }

    @Override
    public void rightViewOpened(View view) {
        itemClickedListener.onExpand();
    }

    @Override
    public void leftOrRightViewClosed(View view) {
        itemClickedListener.onClose();
    }

    @Override
    protected void dragingLogoViewOffset(View mIcon, boolean isLeft, boolean isRight, float offset) {

    }

    @Override
    protected void onDestoryed() {
        // Closes the menu dialog before destroying the WebView that lives inside it.
        if (mMenuDialog != null && mMenuDialog.isShowing()) {
            mMenuDialog.dismiss();
        }
        if (helperWeb != null) {
            helperWeb.destroy();
        }
        // The overlay closes itself only when it is an application-level dialog hosted by an
        // Activity.
        if (isApplictionDialog() && getContext() instanceof Activity) {
            dismiss();
        }
    }

    public void show(String ip) {
        super.show();
        // Each bound back label gets ip rendered as HTML; any label that is null is skipped.
        if (leftBackText != null) {
            leftBackText.setText(Html.fromHtml(ip));
        }
        if (rightBackText != null) {
            rightBackText.setText(Html.fromHtml(ip));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == close) {
            mMenuDialog.dismiss();
        } else if (v == controlGame) {
            dialogSetting.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden pane's space, so switching tabs does not
            // resize the dialog.
            helperGroup.setVisibility(View.INVISIBLE);
            controlGame.setTextColor(getContext().getResources().getColor(R.color.color_common_title_text));
            gamehelper.setTextColor(getContext().getResources().getColor(R.color.commmon_white));
            // Every tap on the control tab also counts toward the hidden device ID gesture.
            click(controlGame);
        } else if (v == gamehelper) {
            helperGroup.setVisibility(View.VISIBLE);
            dialogSetting.setVisibility(View.INVISIBLE);
            gamehelper.setTextColor(getContext().getResources().getColor(R.color.color_common_title_text));
            controlGame.setTextColor(getContext().getResources().getColor(R.color.commmon_white));
        } else if (v == videoSuper) {
            // A quality request is sent only when the option changes; tapping the current option
            // just reasserts the selection. This path relies on setDeviceControl having been
            // called.
            if (!videoSuper.isSelected()) {
                mDeviceControl.switchQuality("GRADE_LEVEL_AUTO");
            }
            // The three quality options act as a radio group: exactly one stays selected.
            videoSuper.setSelected(true);
            videoHigh.setSelected(false);
            videoNormal.setSelected(false);
        } else if (v == videoHigh) {
            if (!videoHigh.isSelected()) {
                mDeviceControl.switchQuality("GRADE_LEVEL_HD");
            }
            videoSuper.setSelected(false);
            videoHigh.setSelected(true);
            videoNormal.setSelected(false);
        } else if (v == videoNormal) {
            if (!videoNormal.isSelected()) {
                mDeviceControl.switchQuality("GRADE_LEVEL_ORDINARY");
            }
            videoSuper.setSelected(false);
            videoHigh.setSelected(false);
            videoNormal.setSelected(true);
        }
    }

    public void setDeviceControl(DeviceControl mDeviceControl) {
        this.mDeviceControl = mDeviceControl;
        String token = mDeviceControl.getDeviceToken();
        // Only whether a token exists is logged, not its value; the argument must not be null,
        // because its token is read at once.
        Logger.logDebug(TAG, "mDeviceControl getDeviceToken" + " token present == " + (token != null));
    }

    /**
     * Uptime stamps of the last ten control tab taps, oldest first; all are zero until ten taps
     * have been recorded.
     */
    long[] mHits = new long[10];

    /**
     * The device token is JSON whose "token" field is itself a JSON string that holds "deviceId".
     * Parsing takes two passes, and an empty string is returned when there is no controller, no
     * token or unparseable JSON.
     */
    public String getDeviceIDFromToken() {
        if (mDeviceControl != null) {
            String token = mDeviceControl.getDeviceToken();
            if (token == null) {
                return "";
            }
            try {
                JSONObject json = new JSONObject(token);
                String innerToken = json.optString("token");
                // If "token" is missing, optString gives an empty string, which JSONObject
                // rejects, so this case ends in the catch.
                JSONObject innerJson = new JSONObject(innerToken);
                return innerJson.optString("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void click(View v) {
        // Shifts the history left by one and appends the current time, keeping a sliding window of
        // ten taps.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();

        // The gesture fires when the oldest of the last ten taps is at most 2000 ms old. For
        // example, with taps at 5000 ms and 6900 ms, 6900 - 5000 = 1900 passes. Before ten taps
        // the oldest entry is 0, so the test fails once uptime exceeds 2000 ms.
        if (SystemClock.uptimeMillis() - mHits[0] <= 2000) {
            test_deviceID.setVisibility(View.VISIBLE);
            test_deviceID.setText(getDeviceIDFromToken());
        }
    }


    public interface IOnItemClicked {
        void onExpand();

        void onClose();

        void onCloseItemClick();

        void onBackItemClick();
    }

    public void setFlowBtnClick(FlowBtnClick flowBtnClick) {
        // Optional; when it is null, the stop entries only collapse the menu.
        this.flowBtnClick = flowBtnClick;
    }

    public interface FlowBtnClick {
        void stopClick();
    }

}
