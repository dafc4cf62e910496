/*
 * Shows a game overlay that can be dragged and docked, with left and right panels that offer only
 * a stop entry, since each panel's settings entry is hidden. Stopping asks for confirmation in a
 * small dialog; confirming reports play time for the host package and finishes the Activity. The
 * base dialog calls back here to build the panels and logo, to shrink or reset the logo, and to
 * report when a panel opens or closes. Those open and close events go to the listener passed to
 * the constructor, so that listener must not be null.
 */
package com.quick.gamebox.view.floatmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmezo.mbox.client.core.ClientCore;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.casual.CasualGameManager;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;
import com.yd.elvetia.gameboxlib.DeviceControl;

public class CasualFloatWindow extends CasUalBaseFloatDialog implements View.OnClickListener {

    private String TAG = "CasualFloatWindow";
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

    FloatWindow.IOnItemClicked itemClickedListener;
    private TextView leftBackText;
    private TextView rightBackText;
    private FloatWindow.FlowBtnClick flowBtnClick;
    private ImageView leftShrink;
    private ImageView rightShrink;
    /**
     * The hosting Activity; the click handlers and the quit dialog use it to check whether it is
     * finishing, to read its package name and to finish it.
     */
    private Activity activity;

    public CasualFloatWindow(Activity activity, int width, int height, FloatWindow.IOnItemClicked itemClickedListener) {
        super(activity, width, height);
        this.activity = activity;
        this.itemClickedListener = itemClickedListener;
    }


    @Override
    protected View getLeftView(LayoutInflater inflater, View.OnTouchListener listener) {
        View inflate = inflater.inflate(R.layout.game_flow_left, null);
        RelativeLayout gameSetting = (RelativeLayout) inflate.findViewById(R.id.game_setting);
        leftShrink = (ImageView) inflate.findViewById(R.id.flow_left_logo);
        // Hiding the settings entry leaves stop as the only item in this panel.
        gameSetting.setVisibility(View.GONE);
        RelativeLayout gameStop = (RelativeLayout) inflate.findViewById(R.id.game_stop);
        gameStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored once the Activity is finishing, so the panel does not
                // collapse and no dialog is opened on a window that is being torn down.
                if(activity.isFinishing() == false) {
                    openOrCloseMenu();
                    // The menu is collapsed first, so the overlay is not left expanded behind the
                    // confirmation dialog.
                    showSaveDialog();
                }
            }
        });

        return inflate;
    }

    @Override
    protected View getRightView(LayoutInflater inflater, View.OnTouchListener listener) {
        View inflate = inflater.inflate(R.layout.game_flow_right, null);
        rightShrink = (ImageView) inflate.findViewById(R.id.flow_right_logo);
        RelativeLayout gameSetting = (RelativeLayout) inflate.findViewById(R.id.game_setting);
        gameSetting.setVisibility(View.GONE);
        RelativeLayout gameStop = (RelativeLayout) inflate.findViewById(R.id.game_stop);
        gameStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.isFinishing() == false) {
                    openOrCloseMenu();
                    showSaveDialog();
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
        // Clears any running animation and sets translation and scale back to identity, whatever
        // STATE is.
        mIcon.clearAnimation();
        mIcon.setTranslationX(0);
        mIcon.setScaleX(1.0f);
        mIcon.setScaleY(1.0f);
    }

    @Override
    public void shrinkLeftLogoView(View view) {
        Logger.logDebug(TAG, "shrinkLeftLogoView view " + view.getWidth());
        // Slides the logo inside the left panel left by its full width; the passed view is used
        // only for logging.
        leftShrink.setTranslationX(-leftShrink.getWidth());
    }

    @Override
    public void shrinkRightLogoView(View view) {
        Logger.logDebug(TAG, "shrinkLeftLogoView view " + view.getWidth());
        // Moves the right panel's logo left by its own width, for example -80 px for an 80 px
        // image.
        rightShrink.setTranslationX(-rightShrink.getWidth());
    }

    @Override
    public void leftViewOpened(View view) {
        Logger.logDebug(TAG, "leftViewOpened");
        // Every panel open or close is forwarded to the listener supplied at construction.
        itemClickedListener.onExpand();
    }

    @Override
    public void rightViewOpened(View view) {
        Logger.logDebug(TAG, "rightViewOpened");
        itemClickedListener.onExpand();
    }

    @Override
    public void leftOrRightViewClosed(View view) {
        Logger.logDebug(TAG, "leftOrRightViewClosed");
        itemClickedListener.onClose();
    }

    @Override
    protected void onDestoryed() {
        // Closes itself on teardown only when the base reports an application-level dialog and the
        // context is an Activity.
        if(isApplictionDialog() && getContext() instanceof Activity) {
            dismiss();
        }
    }

    /**
     * Shows the overlay, then renders ip as HTML into each back label that has been bound; labels
     * that are null are skipped.
     */
    public void show(String ip) {
        super.show();
        if (leftBackText != null) {
            leftBackText.setText(Html.fromHtml(ip));
        }
        if (rightBackText != null) {
            rightBackText.setText(Html.fromHtml(ip));
        }
    }

    @Override
    protected void dragingLogoViewOffset(View mIcon, boolean isLeft, boolean isRight, float offset) {

    }


    @Override
    public void onClick(View v) {
    }

    public void setDeviceControl(DeviceControl mDeviceControl) {
        this.mDeviceControl = mDeviceControl;
    }


    public interface IOnItemClicked {
        void onExpand();
        void onClose();

        void onCloseItemClick();
        void onBackItemClick();
    }

    public void setFlowBtnClick(FloatWindow.FlowBtnClick flowBtnClick) {
        this.flowBtnClick = flowBtnClick;
    }


    public interface FlowBtnClick {
        void stopClick();
    }

    /**
     * Builds the quit confirmation; the layout fields take effect on the shown window.
     */
    private void showSaveDialog() {
        final Dialog mTransferStatus = new AlertDialog.Builder(activity).create();
        // The dialog is shown before its window is customised, and its content is replaced
        // afterwards.
        mTransferStatus.show();
        mTransferStatus.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = mTransferStatus.getWindow().getAttributes();
        // A fixed width of 210 dp, with the height following the content.
        params.width = ScreenUtils.dpToPx(210);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //导入参数
        mTransferStatus.getWindow().setAttributes(params);
        //清除FLAG
        mTransferStatus.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //设置输入法显示模式
        mTransferStatus.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //设置对话框内容
        LayoutInflater factory = LayoutInflater.from(ClientCore.get().getContext());
        // The layout is inflated with the context from ClientCore, not the Activity's own
        // inflater.
        View view = factory.inflate(R.layout.dialog_quit_game, null);
        TextView dialogSaveContent = (TextView) view.findViewById(R.id.dialog_save_content);
        TextView dialogSaveWait = (TextView) view.findViewById(R.id.dialog_save_wait);
        TextView dialogSaveQuit = (TextView) view.findViewById(R.id.dialog_save_quit);
        dialogSaveContent.setText("确定退出休闲游戏吗？");
        dialogSaveWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waiting only closes the dialog and leaves the game running.
                mTransferStatus.dismiss();
            }
        });
        dialogSaveQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null) {
                    String packageName = activity.getPackageName();
                    if(!TextUtils.isEmpty(packageName)) {
                        // Play time is reported asynchronously, keyed by package name, and is
                        // skipped if the name is empty.
                        CasualGameManager.getInstance().reportPlayTimeAsync(packageName);
                    }
                    mTransferStatus.dismiss();
                    // The dialog is dismissed before the Activity finishes, so it is not left
                    // attached to a finishing window.
                    activity.finish();
                }
            }
        });

        Window window = mTransferStatus.getWindow();
        // AlertDialog installs its own layout when it is first shown, so this call comes after
        // show() to replace that layout with the quit view.
        window.setContentView(view);
    }

}
