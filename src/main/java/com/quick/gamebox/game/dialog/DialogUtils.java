/*
 * Builds and shows the app's modal dialogs through one lazily created shared instance: quit and
 * confirm prompts, privacy consent, a loading spinner, guide and reward popups, star ratings,
 * share sheets and app-update prompts. The dialog methods share one order: create an AlertDialog,
 * show it, restyle its window, then replace its content with an inflated layout and wire click
 * handlers that dismiss the dialog and call back through a DialogListener. Analytics events go to
 * EventReporter when dialogs appear and when buttons are tapped, and some choices write flags to
 * the default MMKV store. The exit and loading dialogs are kept in fields so later calls can fetch
 * or dismiss them. The two rate dialogs share a rating field between their star handler and their
 * action button.
 */
package com.quick.gamebox.game.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.azhon.appupdate.dialog.NumberProgressBar;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.ad.ExitDialogAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.CmsDataBean;
import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.cms.VersionUpdateConfig;
import com.quick.gamebox.common.CommonWebActivity;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.MarketUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.quick.gamebox.view.StarBarView;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-dialog state except the exit dialog, the loading dialog and the last star rating,
 * all on the single shared instance.
 */
public class DialogUtils {
    /**
     * Assigned only inside getInstance on its first call and never reset, so every caller of
     * getInstance works on the same fields.
     */
    public static DialogUtils instance;
    private String TAG = "DialogUtils";
    /**
     * Set by showQuitGameDialog and returned by getExitDialog; only the two button handlers in
     * that dialog set it back to null, so a dialog closed another way leaves the reference in
     * place.
     */
    private Dialog exitDialog;
    /**
     * Overwritten by each showLoadingDialog call, so dismissLoadingDialog only reaches the most
     * recently created loading dialog.
     */
    private Dialog loadingDialog;
    /**
     * Written when a star bar is tapped in either rate dialog and read later by that dialog's
     * action button to choose the branch and fill the reported "num" value.
     */
    private float rating;

    /**
     * Creates the instance on the first call and returns the same object afterwards; there is no
     * locking, so it is meant to be called from the UI thread like the rest of this class.
     */
    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    /**
     * Shows the quit-game prompt with an optional exit ad; the confirm button calls
     * dialogListener.onConfirm, the wait button only closes it, and the dialog is stored in
     * exitDialog so getExitDialog can return it while it is open.
     */
    public void showQuitGameDialog(final Context context, String content, DialogUtils.DialogListener dialogListener) {
        // Returns early when the Activity is finishing, so no window is added to an Activity that
        // is going away and nothing is reported.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        EventReporter.getInstance().reportEvent("key_cloud_game_exit_dialog_show");
        // The dialog is shown before its window is changed because AlertDialog installs its own
        // content during show; setting the custom layout afterwards, at the end of this method, is
        // what makes it stick.
        exitDialog = new AlertDialog.Builder(context).create();
        exitDialog.show();
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams attributes = exitDialog.getWindow().getAttributes();
        // Width is 80% of the shorter screen side, multiplied before dividing so integer math
        // keeps precision: a 1080 px short side gives 1080 * 8 / 10 = 864 px.
        attributes.width = ScreenUtils.getMinSide() * 8 / 10;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        exitDialog.getWindow().setAttributes(attributes);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_quit_game, null);
        TextView contentText = inflate.findViewById(R.id.dialog_save_content);
        TextView cancle = inflate.findViewById(R.id.dialog_save_wait);
        TextView sure = inflate.findViewById(R.id.dialog_save_quit);
        View belowLine = inflate.findViewById(R.id.content_ad_below_line);
        FunAdView adView = inflate.findViewById(R.id.exit_ad_view);

        // Readiness is read once here; if the ad becomes ready later, the load callback below
        // handles showing it.
        boolean adReady = ExitDialogAdController.isAdReady();

        //广告已就绪则直接展示，否则先加载再展示
        if (ExitDialogAdController.canShow()) {
            // The separator line under the content is made visible only when an ad is actually
            // shown, either here or from the load callback.
            if (adReady) {
                belowLine.setVisibility(View.VISIBLE);
                showExitAd(context, adView, ExitDialogAdController.adId);
            } else {
                // This path casts the context to Activity, so callers reaching the ad branch must
                // pass an Activity rather than an application context.
                ExitDialogAdController.loadAd((Activity) context, new com.milavia.ad.sdk.AdLoadListener() {
                    @Override
                    public void onAdLoaded(String id) {
                        // Runs once loading finishes, which can be after the dialog is already on
                        // screen, so the line and ad appear late in that case.
                        belowLine.setVisibility(View.VISIBLE);
                        showExitAd(context, adView, ExitDialogAdController.adId);
                    }

                    // A load error leaves the ad view and the separator line in their layout
                    // state; the quit buttons keep working.
                    @Override
                    public void onError(String s) {

                    }
                });
            }

        }

        // Null or empty content keeps the text defined in the layout; any other string replaces
        // it.
        if (!TextUtils.isEmpty(content))
            contentText.setText(content);
        // The wait button closes the dialog and clears the stored reference but calls no listener
        // method.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != exitDialog) {
                    exitDialog.dismiss();
                    exitDialog = null;
                }
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared before the listener runs, so getExitDialog already returns
                // null inside onConfirm.
                if (null != exitDialog) {
                    exitDialog.dismiss();
                    exitDialog = null;
                }
                // A null listener is allowed here; the dialog still closes.
                if (dialogListener != null)
                    dialogListener.onConfirm();
            }
        });

        // Content is replaced only after the ad branch has started, so the ad view and line reused
        // above belong to the layout being installed here.
        exitDialog.getWindow().setContentView(inflate);
    }

    /**
     * Hands the ad view and unit id to FunAdManager for display; every callback is empty, so
     * clicks, errors and closes of the ad do not affect the dialog.
     */
    private void showExitAd(Context context, FunAdView adView, String unitId) {
        com.milavia.ad.sdk.FunAdManager.getInstance().showAd(
                (Activity) context,
                adView,
                unitId,
                new com.milavia.ad.sdk.FunAdCallback() {
                    @Override
                    public void onAdShow(String s) {
                    }

                    @Override
                    public void onAdClicked(String unitId) {

                    }

                    @Override
                    public void onAdError(String s) {
                    }

                    @Override
                    public void onAdClose(String unitId) {
                    }

                    @Override
                    public void onRewardedVideo(String unitId) {
                    }
                });
    }

    /**
     * Returns null once either button has been tapped or before the first quit dialog is shown.
     */
    public Dialog getExitDialog() {
        return exitDialog;
    }

    /**
     * Shows the privacy consent dialog; it cannot be cancelled by back or outside taps, so only
     * its two buttons close it, and dialogListener must not be null because the decline path calls
     * it.
     */
    public void showPrivacyDialog(Activity activity, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(20), 0, ScreenUtils.dpToPx(20), 0);
        // AlertDialog may block the soft keyboard for its window; clearing FLAG_ALT_FOCUSABLE_IM
        // and asking for a visible soft input keeps keyboard interaction available for the custom
        // content.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_home_guide, null);
        TextView guideAgree = inflate.findViewById(R.id.guide_agree); //同意并继续
        TextView guideNotAgree = inflate.findViewById(R.id.guide_not_agree);  //不同意
        TextView guideContent = inflate.findViewById(R.id.guide_content);
        // AgreementTextHelper fills the body text; it receives the Activity so its content can be
        // built with it.
        AgreementTextHelper.applyAgreementText(guideContent, activity);

        guideAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing records the event, persists "agree_and_read" as true in the default
                // MMKV store and sets the "person_guide_grant" cache flag, then closes without
                // calling the listener.
                EventReporter.getInstance().reportEvent("key_privacy_dialog_agree_click");
                // Goes through reportOnceDelegate, so by its name this report is meant to be sent
                // at most once even if the dialog is shown again.
                UmengEventReporter.reportOnceDelegate(UmengEventReporter.privacyAgreeClickEvent);
                MMKV.defaultMMKV().encode("agree_and_read", true);
                common.cache.CacheFlags.setFlag("person_guide_grant");
                dialog.dismiss();
            }
        });

        guideNotAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the dialog first and then calls onCancel, so the caller decides
                // what happens next, such as leaving the app.
                EventReporter.getInstance().reportEvent("key_privacy_dialog_cancle_click");
                dialog.dismiss();
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(inflate);

    }

    /**
     * Generic title, message and buttons dialog; title or content that is null or empty keeps the
     * layout text, and neither back nor outside taps close it.
     */
    public void showCommonDialog(Context context, String title, String content, boolean showCancle, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View decorView = dialog.getWindow().getDecorView();
        decorView.setPadding(ScreenUtils.dpToPx(20), 0, ScreenUtils.dpToPx(20), 0);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // With cancelling disabled, a hidden cancel button leaves the confirm button as the only
        // way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_common_style, null);
        TextView dialogTitle = inflate.findViewById(R.id.dialog_common_title);
        if (!TextUtils.isEmpty(title)) {
            dialogTitle.setText(title);
        }

        TextView dialogContent = inflate.findViewById(R.id.dialog_common_content);
        if (!TextUtils.isEmpty(content)) {
            dialogContent.setText(content);
        }

        TextView guideCancle = inflate.findViewById(R.id.dialog_common_cancle);
        // showCancle false hides the cancel button with GONE so the layout closes the gap instead
        // of leaving a blank slot.
        guideCancle.setVisibility(showCancle ? View.VISIBLE : View.GONE);
        guideCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss before calling the listener, and a null listener is
                // allowed.
                dialog.dismiss();
                if (dialogListener != null) dialogListener.onCancel();
            }
        });

        TextView guideSure = inflate.findViewById(R.id.dialog_common_sure);
        guideSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (dialogListener != null) dialogListener.onConfirm();
            }
        });

        dialog.getWindow().setContentView(inflate);

    }

    /**
     * Returns the latest loading dialog, which may already have been dismissed; callers should
     * check isShowing.
     */
    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Shows a non-cancellable spinner with an optional message and stores it in loadingDialog;
     * only dismissLoadingDialog, or direct use of getLoadingDialog, closes it.
     */
    public void showLoadingDialog(Context context, String content) {
        loadingDialog = new AlertDialog.Builder(context).create();
        // The check passes for a freshly created dialog, so the dialog is always shown here before
        // its window is adjusted.
        if (null != loadingDialog && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams attributes = loadingDialog.getWindow().getAttributes();
        // Fixes the height at 80 dp while the width comes from the default window size minus 65 dp
        // of padding on each side.
        attributes.height = ScreenUtils.dpToPx(80);
        loadingDialog.getWindow().setAttributes(attributes);
        loadingDialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(65), 0, ScreenUtils.dpToPx(65), 0);
        loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        loadingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_common_loading, null);
        ImageView imageView = inflate.findViewById(R.id.loading_common_iv);
        TextView tv = inflate.findViewById(R.id.loading_common_tv);
        if (!TextUtils.isEmpty(content)) {
            tv.setText(content);
        }
        //设置动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f);
        // One full turn per 1000 ms, repeated without end at constant speed through the linear
        // interpolator.
        animator.setDuration(1000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // The infinite animator is cancelled when the image leaves the window, which happens when
        // the dialog is dismissed, so it does not keep running after the spinner is gone.
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });

        // The listener above is attached before the view joins the window, so detachment of this
        // content is always observed.
        loadingDialog.getWindow().setContentView(inflate);

    }

    /**
     * Shows a guide popup whose claim button confirms and whose close button cancels;
     * dialogListener must not be null.
     */
    public void showGuideDialog(Context context, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);

        View mView = LayoutInflater.from(context).inflate(R.layout.ak_guide2_dialog, null);
        //领取按钮
        mView.findViewById(R.id.get_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss, and the dismiss then triggers the dismiss
                // listener, so a confirm is followed by an onCancel.
                dialogListener.onConfirm();
                dialog.dismiss();
            }
        });
        mView.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the image calls onCancel directly and again through the dismiss
                // listener, so the listener can see onCancel twice.
                dialog.dismiss();
                dialogListener.onCancel();
            }
        });
        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including back presses and outside taps, which makes
                // onCancel the single place callers get notified that the popup is gone.
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(mView);
    }

    /**
     * First rating dialog: a star tap at 3 or below thanks the user and closes, while a higher
     * rating reveals a button that opens the app market; dialogListener must not be null.
     */
    public void showRateDialog1(Context context, DialogListener dialogListener) {
        // Reported before the dialog is built, so the show event is counted even if a later step
        // fails.
        EventReporter.getInstance().reportEvent("KEY_RATE_DIALOG1_SHOW");
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        View mView = LayoutInflater.from(context).inflate(R.layout.rate_dialog1, null);
        StarBarView starBarView = mView.findViewById(R.id.sbv_starbar);
        TextView gotoRate = mView.findViewById(R.id.goto_rate);
        //点击星星设置评分
        starBarView.setStarRating(0);
        // The star bar starts at 0 and the rating is read when the bar itself is tapped, so the
        // value is whatever the bar holds at that moment.
        starBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm fires on every star tap, before the rating is inspected.
                dialogListener.onConfirm();
                rating = starBarView.getStarRating();
                // A rating of 3.0, for example, reports type "rate1" with num "3.0", shows the
                // toast, hides the market button and closes; 4.0 keeps the dialog open and shows
                // that button instead.
                if (rating <= 3) {
                    reportRateClick("rate1", rating + "");
                    Toast.makeText(context, "感谢反馈", Toast.LENGTH_SHORT).show();
                    gotoRate.setVisibility(View.GONE);
                    dialog.dismiss();
                } else {
                    gotoRate.setVisibility(View.VISIBLE);
                }
                // Records in the default MMKV store that a rating was tapped, for either branch,
                // and then calls onCancel even when the dialog stays open.
                MMKV.defaultMMKV().putBoolean("key_rate_click", true);
                dialogListener.onCancel();
            }
        });
        mView.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogListener.onCancel();
            }
        });
        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });
        // Opens the market through MarketUtils, reports the stored rating as type "rate1" plus a
        // click event, then closes.
        gotoRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MarketUtils().init().openMarket(context);
                reportRateClick("rate1", rating + "");
                EventReporter.getInstance().reportEvent("KEY_RATE_DIALOG1_CLICK");
                dialog.dismiss();
            }
        });
        dialog.getWindow().setContentView(mView);

    }

    /**
     * Second rating dialog: after any star tap the action button appears, labelled for feedback at
     * 3 or below and for liking the app above that; a null context returns before anything is
     * reported.
     */
    public void showRateDialog2(Context context, DialogListener dialogListener) {
        if (context == null) return;
        EventReporter.getInstance().reportEvent("KEY_RATE_DIALOG2_SHOW");
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        View mView = LayoutInflater.from(context).inflate(R.layout.rate_dialog2, null);
        StarBarView starBarView = mView.findViewById(R.id.sbv_starbar);
        TextView gotoRate = mView.findViewById(R.id.goto_rate);
        //点击星星设置评分
        starBarView.setStarRating(0);
        starBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onConfirm();
                // The button is revealed on every tap and its label follows the latest rating, so
                // tapping 2 and then 5 ends with the "like" label.
                gotoRate.setVisibility(View.VISIBLE);
                rating = starBarView.getStarRating();
                if (rating <= 3) {
                    gotoRate.setText("反馈");
                } else {
                    gotoRate.setText("喜欢");
                }
                // Same persisted rate-click flag and onCancel call as the first rating dialog, for
                // either branch.
                MMKV.defaultMMKV().putBoolean("key_rate_click", true);
                dialogListener.onCancel();
            }
        });
        mView.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogListener.onCancel();
            }
        });
        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });
        gotoRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating stored by the last star tap picks the destination: 3 or below opens a
                // feedback web page in CommonWebActivity, which needs an Activity context; above 3
                // opens the market.
                if (rating <= 3) {
                    CommonWebActivity.start((Activity) context, "https://www.wjx.cn/jq/70050876.aspx", context.getString(R.string.user_feedback));
                    EventReporter.getInstance().reportEvent("KEY_RATE_DIALOG2_CLICK_FEED");

                } else {
                    new MarketUtils().init().openMarket(context);
                    EventReporter.getInstance().reportEvent("KEY_RATE_DIALOG2_CLICK_LIKE");
                }
                // Both branches then report type "rate2" with the rating, for example num "5.0",
                // before closing.
                reportRateClick("rate2", rating + "");
                dialog.dismiss();
            }
        });
        dialog.getWindow().setContentView(mView);

    }

    /**
     * Shows a tappable reward popup; tapping the image dismisses and then confirms, and any
     * dismissal calls onCancel.
     */
    public void showRedDialog(Context context, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        // Outside taps are ignored but back still cancels, and that path only reaches the caller
        // through the dismiss listener's onCancel.
        dialog.setCanceledOnTouchOutside(false);
        View mView = LayoutInflater.from(context).inflate(R.layout.red_dialog, null);
        mView.findViewById(R.id.red_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because dismiss comes first, the dismiss listener's onCancel can run around the
                // same time as onConfirm, so callers should not treat onCancel as meaning no
                // confirmation happened.
                dialog.dismiss();
                dialogListener.onConfirm();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });

        dialog.getWindow().setContentView(mView);
    }

    /**
     * Shows the sign-in success popup offering a video for extra VIP days; the video button
     * dismisses and confirms, and every dismissal calls onCancel.
     */
    public void showSignDialog(Context context, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        dialog.setCanceledOnTouchOutside(false);
        View mView = LayoutInflater.from(context).inflate(R.layout.sign_dialog, null);
        TextView seeAdd = mView.findViewById(R.id.see_add);
        seeAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogListener.onConfirm();
            }
        });
        TextView signText = mView.findViewById(R.id.sign_day);
        // Both labels use the same getAdSuc value, so with a value of 3 the success line and the
        // video offer both mention 3 days.
        signText.setText("签到成功 +" + InviteConfigManager.getInstance().getAdSuc() + "天VIP");
        seeAdd.setText("看视频再领" + InviteConfigManager.getInstance().getAdSuc() + "天VIP");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(mView);
    }

    /**
     * Confirms clearing search history; cancel only closes and reports, confirm closes, calls
     * onConfirm and reports, and the show event is reported after the content is in place.
     */
    public void showClearHistoryDialog(Context context, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_delete_search_history, null);
        TextView cancle = inflate.findViewById(R.id.cancle_btn);
        TextView sure = inflate.findViewById(R.id.sure_btn);

        // The lambdas forward to static helpers that receive this dialog and listener, so they
        // keep no reference to the shared instance.
        cancle.setOnClickListener(v -> onCancelClick(dialog, v));

        sure.setOnClickListener(v -> onSureClick(dialog, dialogListener, v));
        dialog.getWindow().setContentView(inflate);
        EventReporter.getInstance().reportEvent("key_clear_dialog_show");

    }

    /**
     * Dismisses and reports the cancel event; the listener is not told about a cancel.
     */
    private static void onCancelClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        EventReporter.getInstance().reportEvent("key_clear_dialog_cancle");
    }

    /**
     * Calls onConfirm after dismissing and reports only afterwards, so an exception thrown in
     * onConfirm would skip the report; the listener must not be null.
     */
    private static void onSureClick(AlertDialog dialog, DialogListener dialogListener, View view) {
        dialog.dismiss();
        dialogListener.onConfirm();
        EventReporter.getInstance().reportEvent("key_clear_dialog_sure_click");
    }

    /**
     * Plain confirmation on the quit-game layout with no ad and no stored field, sized at 80% of
     * the shorter screen side like showQuitGameDialog.
     */
    public void showQuitConfirmDialog(Context context, String content, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int minSide = ScreenUtils.getMinSide();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = minSide * 8 / 10;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(attributes);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_quit_game, null);
        TextView contentText = inflate.findViewById(R.id.dialog_save_content);
        TextView cancle = inflate.findViewById(R.id.dialog_save_wait);
        TextView sure = inflate.findViewById(R.id.dialog_save_quit);
        View belowLine = inflate.findViewById(R.id.content_ad_below_line);
        if (!TextUtils.isEmpty(content)) contentText.setText(content);
        // The layout's wait and quit labels are replaced with generic cancel and confirm text so
        // the same layout serves any question.
        cancle.setText("取消");
        cancle.setOnClickListener(v -> onQuitCancelClick(dialog, v));
        sure.setText("确定");
        sure.setOnClickListener(v -> onQuitSureClick(dialog, dialogListener, v));
        dialog.getWindow().setContentView(inflate);
    }

    /**
     * Only dismisses; no listener method is called on cancel.
     */
    private static void onQuitCancelClick(AlertDialog dialog, View view) {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses and then confirms, tolerating a null listener.
     */
    private static void onQuitSureClick(AlertDialog dialog, DialogListener dialogListener, View view) {
        if (null != dialog) {
            dialog.dismiss();
        }
        if (dialogListener != null) {
            dialogListener.onConfirm();
        }
    }

    /**
     * Shows the update prompt when the remote version config is enabled and names a version newer
     * than the installed one; forced updates (type 2) always show, while other types are limited
     * by a persisted show count and a minimum interval.
     */
    public void checkUpdate(Context context) {
        // 获取版本号
        String version = AppUtils.getVersionName(context);
        CmsDataBean versionConfig = VersionUpdateConfig.getInstance().getVersionConfig();
        // A missing or disabled config shows nothing.
        if (null != versionConfig && versionConfig.enabled) {
            // An unknown installed version, or one equal to the config title, also shows nothing.
            if (TextUtils.isEmpty(version) || version.equals(versionConfig.title)) {
                return;
            }
            // 如果当前升级版本相同或比较旧则直接返回
            if (AppUtils.compareVersion(versionConfig.title, version) <= 0) {
                return;
            }

            // Read once so the interval check and the saved timestamp use the same moment.
            long currentTimeMillis = System.currentTimeMillis();
            // 非强制更新
            if ((versionConfig.type != 2)) {
                // Both values default to 0 on first run, so the first check counts as show number
                // 1 and the last-shown time is treated as long ago.
                long showTime = MMKV.defaultMMKV().getLong("update_show_time", 0);
                int showSum = MMKV.defaultMMKV().getInt("update_show_sum", 0);

                // A retry count of 0 turns off optional update prompts entirely.
                if (versionConfig.retryCount == 0) {
                    return;
                }

                // maxHours sets the minimum gap between prompts; 2 hours gives 3,600,000 * 2 =
                // 7,200,000 ms.
                long duration = 3600_000 * versionConfig.maxHours;

                // With no interval, only the count limits prompts: with retryCount 3, stored sums
                // 0, 1 and 2 become 1, 2 and 3 and show, and a stored 3 becomes 4 and returns; the
                // time is not saved on this path.
                if (duration == 0) {
                    showSum = showSum + 1;
                    if (showSum > versionConfig.retryCount) {
                        return;
                    }
                    MMKV.defaultMMKV().putInt("update_show_sum", showSum);
                } else {
                    // The count limit is checked before the interval, and nothing is saved when
                    // either check fails, so a blocked attempt does not use up a try.
                    showSum = showSum + 1;
                    if (showSum > versionConfig.retryCount) {
                        return;
                    }
                    // With a 2-hour interval and a prompt shown 1 hour ago, 3,600,000 ms is at
                    // most 7,200,000, so this returns; after 2 hours and 1 ms it falls through.
                    if (currentTimeMillis - showTime <= duration) {
                        return;
                    }

                    // Count and time are saved together only when the prompt will actually be
                    // shown.
                    MMKV.defaultMMKV().putInt("update_show_sum", showSum);
                    MMKV.defaultMMKV().putLong("update_show_time", currentTimeMillis);
                }

            }

            // The download address is taken from the config's iconUrl field and captured by the
            // update button handler below.
            String url = versionConfig.iconUrl;

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.show();

            Window window = dialog.getWindow();
            // A ColorDrawable of 0 is fully transparent, and the 50 px side padding is in raw
            // pixels rather than dp, unlike the dpToPx padding used by other dialogs.
            window.setBackgroundDrawable(new ColorDrawable(0));
            View decorView = window.getDecorView();
            decorView.setPadding(50, 0, 50, 0);
            View view = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
            // Content is installed right after show so the views looked up below come from the
            // live layout.
            dialog.getWindow().setContentView(view);

            ImageView closeImg = view.findViewById(R.id.close_img);
            NumberProgressBar npBar = view.findViewById(R.id.np_bar);
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView updateMsg = view.findViewById(R.id.update_msg);

            JSONObject jsonObject;
            // For a forced update the close image is hidden, outside taps are ignored and the back
            // key is consumed, leaving the update button as the only exit.
            if (versionConfig.type == 2) {
                dialog.setCanceledOnTouchOutside(false);
                closeImg.setVisibility(View.GONE);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only back key events with a repeat count of 0 are consumed; other keys
                        // return false and keep their normal handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            // 拦截返回键，强制更新时不能关闭
                            return true;
                        }
                        // 是否让其他响应按键
                        return false;
                    }
                });
                updateMsg.setText(context.getResources().getText(R.string.update_msg1));
                // The show event carries type "2" for forced and "1" for optional prompts,
                // matching the click event below.
                jsonObject = JsonFields.putField(null, "type", "2");
                EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_SHOW", jsonObject);

            } else {
                closeImg.setVisibility(View.VISIBLE);
                updateMsg.setText(context.getResources().getText(R.string.update_msg));
                jsonObject = JsonFields.putField(null, "type", "1");
                EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_SHOW", jsonObject);
            }

            // The dialog stays open after a tap; the progress bar is revealed and the download
            // starts from the config URL through the appupdate library objects built below.
            view.findViewById(R.id.update_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (versionConfig.type == 2) {
                        JSONObject jsonObject = JsonFields.putField(null, "type", "2");
                        EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_CLICK", jsonObject);

                    } else {
                        JSONObject jsonObject = JsonFields.putField(null, "type", "1");
                        EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_CLICK", jsonObject);

                    }
                    // The bar is made visible before the download starts, because the progress
                    // callback hides it whenever it is not visible.
                    npBar.setVisibility(View.VISIBLE);
                    com.azhon.appupdate.d.a_2 manager = com.azhon.appupdate.d.a_2.a(context);

                    manager.c("com.quick.gamebox.cloudgame.streaming.fileProvider");
                    com.azhon.appupdate.b.a_2 config = new com.azhon.appupdate.b.a_2();
                    config.a(new com.azhon.appupdate.c.b_2() {
                        @Override
                        public void a() {

                        }

                        @Override
                        public void a(int total, int progress) {
                            // A total of -1 hides the bar, and so does a bar that is not visible,
                            // so once hidden it stays hidden for the rest of this download.
                            if (total == -1 || npBar.getVisibility() != View.VISIBLE) {
                                npBar.setVisibility(View.GONE);
                            } else {
                                // Converts to a percentage in double and truncates, so 512 of 2048
                                // gives 25 and 2047 of 2048 gives 99.
                                npBar.setProgress((int) ((double) progress / total * 100));
                            }

                        }

                        @Override
                        public void a(File file) {

                        }

                        @Override
                        public void cancel() {

                        }

                        @Override
                        public void a(Exception e) {

                        }
                    });
                    manager.b("kuyoubao.apk").
                            a(url).
                            a(config).
                            a(R.mipmap.icon).
                            m();
                }
            });
        }

    }

    /**
     * Shows the same update dialog as checkUpdate without the enabled, version, count or interval
     * checks; the version config must not be null because it is used directly.
     */
    public void showUpdateDialog(Context context) {
        // The config is read once, so the forced flag and URL seen by the button handler are those
        // from this call.
        CmsDataBean versionConfig = VersionUpdateConfig.getInstance().getVersionConfig();
        String url = versionConfig.iconUrl;

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        View decorView = window.getDecorView();
        decorView.setPadding(50, 0, 50, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
        dialog.getWindow().setContentView(view);

        ImageView closeImg = view.findViewById(R.id.close_img);
        NumberProgressBar npBar = view.findViewById(R.id.np_bar);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView updateMsg = view.findViewById(R.id.update_msg);

        JSONObject jsonObject;
        // Same forced-update handling as in checkUpdate: no close image, outside taps ignored and
        // back consumed.
        if (versionConfig.type == 2) {
            dialog.setCanceledOnTouchOutside(false);
            closeImg.setVisibility(View.GONE);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        // 拦截返回键，强制更新时不能关闭
                        return true;
                    }
                    // 是否让其他响应按键
                    return false;
                }
            });
            updateMsg.setText(context.getResources().getText(R.string.update_msg1));
            jsonObject = JsonFields.putField(null, "type", "2");
            EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_SHOW", jsonObject);

        } else {
            closeImg.setVisibility(View.VISIBLE);
            updateMsg.setText(context.getResources().getText(R.string.update_msg));
            jsonObject = JsonFields.putField(null, "type", "1");
            EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_SHOW", jsonObject);

        }

        view.findViewById(R.id.update_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (versionConfig.type == 2) {
                    JSONObject jsonObject = JsonFields.putField(null, "type", "2");
                    EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_CLICK", jsonObject);

                } else {
                    JSONObject jsonObject = JsonFields.putField(null, "type", "1");
                    EventReporter.getInstance().reportWithJson("KEY_UPDATE_DIALOG_CLICK", jsonObject);


                }
                // Visibility is set before starting so the progress callback keeps updating the
                // bar instead of hiding it.
                npBar.setVisibility(View.VISIBLE);
                com.azhon.appupdate.d.a_2 manager = com.azhon.appupdate.d.a_2.a(context);

                manager.c("com.quick.gamebox.cloudgame.streaming.fileProvider");
                com.azhon.appupdate.b.a_2 config = new com.azhon.appupdate.b.a_2();
                config.a(new com.azhon.appupdate.c.b_2() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(int total, int progress) {
                        // Hides the bar on a total of -1 or once it is no longer visible;
                        // otherwise it sets the truncated percentage, for example 300 of 1200
                        // gives 25.
                        if (total == -1 || npBar.getVisibility() != View.VISIBLE) {
                            npBar.setVisibility(View.GONE);
                        } else {
                            npBar.setProgress((int) ((double) progress / total * 100));
                        }

                    }

                    @Override
                    public void a(File file) {

                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void a(Exception e) {

                    }
                });
                manager.b("kuyoubao.apk").
                        a(url).
                        a(config).
                        a(R.mipmap.icon).
                        m();
            }
        });
    }

    /**
     * After a video is published, offers four share targets that each report their own event,
     * share the video through ShareHelper and close; a null videoModel shows nothing and reports
     * nothing.
     */
    public void showPublishSuccessDialog(Activity context, VideoModel videoModel) {
        if (videoModel == null) return;
        EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS_DIALOG_SHOW");
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        View decorView = window.getDecorView();
        // Padding here is 20 raw pixels per side, narrower than the 50 px used by the other share
        // dialogs.
        decorView.setPadding(20, 0, 20, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.publishsuccess_share_dialog, null);
        dialog.getWindow().setContentView(view);

        // There is no close button; back and outside taps are the only ways to leave without
        // sharing.
        view.findViewById(R.id.pyq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS_DIALOG_PYQ_CLICK");
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.WEIXIN_CIRCLE, videoModel);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.wx_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS_DIALOG_WX_CLICK");
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.WEIXIN, videoModel);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.qq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS_DIALOG_QQ_CLICK");
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.QQ, videoModel);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.qq_zone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS_DIALOG_QZONE_CLICK");
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.QZONE, videoModel);
                dialog.dismiss();
            }
        });

    }

    /**
     * Share sheet for sharing the app's web page through ShareHelper's default listener; each
     * target shares, closes and then reports its type through reportShare.
     */
    public void showShareDialog(Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        View decorView = window.getDecorView();
        decorView.setPadding(50, 0, 50, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.share_dialog, null);
        dialog.getWindow().setContentView(view);

        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The share starts before the dialog closes, and reportShare then records "pyq", "wx",
        // "qq" or "qq_zone" depending on the view tapped.
        view.findViewById(R.id.pyq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareWebWithDefaultListener(context, SHARE_MEDIA.WEIXIN_CIRCLE);
                dialog.dismiss();
                reportShare("pyq");
            }
        });

        view.findViewById(R.id.wx_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareWebWithDefaultListener(context, SHARE_MEDIA.WEIXIN);
                dialog.dismiss();
                reportShare("wx");
            }
        });

        view.findViewById(R.id.qq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareWebWithDefaultListener(context, SHARE_MEDIA.QQ);
                dialog.dismiss();
                reportShare("qq");
            }
        });

        view.findViewById(R.id.qq_zone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareWebWithDefaultListener(context, SHARE_MEDIA.QZONE);
                dialog.dismiss();
                reportShare("qq_zone");
            }
        });
        // The show event is reported after the handlers are wired, with the dialog already
        // visible.
        EventReporter.getInstance().reportEvent("KEY_HOME_MINE_SHARE_DIALOG_SHOW");

    }


    /**
     * Builds a JSON payload whose "type" field names the tapped target and reports it under one
     * shared click event for both share sheets.
     */
    private void reportShare(String type) {
        JSONObject jsonObject = JsonFields.putField(null, "type", type);
        EventReporter.getInstance().reportWithJson("KEY_HOME_MINE_SHARE_DIALOG_CLICK", jsonObject);

    }


    /**
     * Same share layout and reporting as showShareDialog, but shares the given video; videoModel
     * is passed through unchecked.
     */
    public void showFindShareDialog(Activity context, VideoModel videoModel) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        View decorView = window.getDecorView();
        decorView.setPadding(50, 0, 50, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.share_dialog, null);
        dialog.getWindow().setContentView(view);

        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.pyq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.WEIXIN_CIRCLE, videoModel);
                dialog.dismiss();
                reportShare("pyq");
            }
        });

        view.findViewById(R.id.wx_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.WEIXIN, videoModel);
                dialog.dismiss();
                reportShare("wx");
            }
        });

        view.findViewById(R.id.qq_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.QQ, videoModel);
                dialog.dismiss();
                reportShare("qq");
            }
        });

        view.findViewById(R.id.qq_zone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.getInstance().shareVideo(context, SHARE_MEDIA.QZONE, videoModel);
                dialog.dismiss();
                reportShare("qq_zone");
            }
        });
        // Reports a show event distinct from showShareDialog's, while clicks still go to the same
        // shared event.
        EventReporter.getInstance().reportEvent("KEY_HOME_FIND_SHARE_DIALOG_SHOW");

    }


    /**
     * Popup whose action text confirms and whose close image cancels with a report; the dialog is
     * created before the finishing check but only shown after it passes.
     */
    public void showAccelerateDialog(Context context, DialogListener dialogListener) {

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // A finishing Activity returns before show, so no window is added and the listener is
        // never called.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        // Outside taps are ignored, but back still dismisses and reaches the caller through the
        // dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        View inflate = LayoutInflater.from(context).inflate(R.layout.accelerate_dialog, null);
        View accelerateText = inflate.findViewById(R.id.acceler_text);
        accelerateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm runs before dismiss, so the caller sees onConfirm and then onCancel from
                // the dismiss listener.
                dialogListener.onConfirm();
                dialog.dismiss();
            }
        });
        inflate.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close path reports its event after calling onCancel, and the dismiss
                // listener adds another onCancel.
                dialog.dismiss();
                dialogListener.onCancel();
                EventReporter.getInstance().reportEvent("KEY_ACCELERATEDIALOG_CLOSE_CLICK");

            }
        });

        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires for every way the popup closes, so onCancel is the dependable "popup gone"
                // signal for callers.
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(inflate);
    }




    /**
     * Same flow as showAccelerateDialog on the experience card layout, without the finishing check
     * and with its own close event.
     */
    public void showExperienceCardDialog(Context context, DialogListener dialogListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        dialog.setCanceledOnTouchOutside(false);
        View inflate = LayoutInflater.from(context).inflate(R.layout.experience_card_dialog, null);
        View accelerateText = inflate.findViewById(R.id.acceler_text);
        accelerateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss, so the dismiss listener's onCancel follows it.
                dialogListener.onConfirm();
                dialog.dismiss();
            }
        });
        inflate.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogListener.onCancel();
                EventReporter.getInstance().reportEvent("KEY_EXPERIENCECARDDIALOG_CLOSE_CLICK");

            }
        });

        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(inflate);
    }

    /**
     * Same flow on the VIP tip layout, reporting its own close event.
     */
    public void showVipTipDialog(Context context, DialogListener dialogListener) {

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(25), 0, ScreenUtils.dpToPx(25), 0);
        dialog.setCanceledOnTouchOutside(false);
        View inflate = LayoutInflater.from(context).inflate(R.layout.cheertip_dialog, null);
        View accelerateText = inflate.findViewById(R.id.acceler_text);
        accelerateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onConfirm();
                dialog.dismiss();
            }
        });
        inflate.findViewById(com.zensavan.R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close event is reported after onCancel, and the dismiss listener calls
                // onCancel again.
                dialog.dismiss();
                dialogListener.onCancel();
                EventReporter.getInstance().reportEvent("KEY_VIP_TIP_DIALOG_CLOSE_CLICK");
            }
        });

        // 设置弹窗消失监听
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogListener.onCancel();
            }
        });
        dialog.getWindow().setContentView(inflate);
    }



    /**
     * Reports a rating click with "type" naming the dialog and "num" holding the rating as text,
     * for example {"type":"rate2","num":"4.0"}; a JSON error is printed and the event is still
     * sent with whatever fields were set.
     */
    private void reportRateClick(String type, String num) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("num", num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventReporter.getInstance().reportWithJson("KEY_RATE_DIALOG_CLICK", jsonObject);

    }


    /**
     * Concrete class with empty methods, so callers subclass it anonymously and override only the
     * callbacks they need; many dialogs call onCancel on every dismissal, including after
     * onConfirm.
     */
    public static class DialogListener {
        public void onConfirm() {
        }

        public void onCancel() {
        }
    }

    /**
     * 关闭加载框
     */
    public void dismissLoadingDialog() {
        // Reads through getInstance, which returns this same shared instance, so it acts on the
        // loadingDialog field set by the latest showLoadingDialog.
        Dialog loadingDialog = DialogUtils.getInstance().getLoadingDialog();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // A dialog's context wraps the one it was created with, so the base context recovers
            // the context passed to showLoadingDialog, usually an Activity.
            Context baseContext = ((ContextWrapper) loadingDialog.getContext()).getBaseContext();
            if (baseContext instanceof Activity) {
                Activity loadingActivity = (Activity) baseContext;
                // Skips dismissal while that Activity is finishing or destroyed, so no window
                // removal is attempted on an Activity whose windows are already being torn down.
                if (!loadingActivity.isFinishing() && !loadingActivity.isDestroyed()) {
                    loadingDialog.dismiss();
                }
            } else {
                // Dialogs built on a non-Activity context are dismissed without the lifecycle
                // checks.
                loadingDialog.dismiss();
            }
        }
    }
}
