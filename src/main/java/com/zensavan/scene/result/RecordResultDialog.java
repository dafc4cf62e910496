/*
 * Builds a result dialog for one saved recording, either a video (type 0) or a GIF (type 1),
 * offering preview, close, delete, edit and share actions. The constructor checks the path and
 * type, then inflates the layout in createView, which starts the thumbnail load and a background
 * query for apps that handle ACTION_SEND. Query results become ShareTarget objects: they are
 * ranked, sorted and cut to three entries plus a More item, then posted back to the main thread
 * and added only if the dialog is still showing. GuideGate picks between package-based and
 * activity-name-based ranking and icons. Clicks on the fixed buttons go through onClick, and most
 * actions end in dismiss, which is posted to the main thread like setOnDismissListener.
 */
package com.zensavan.scene.result;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zensavan.Analytics;
import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.andpermission.Permissions;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.scene.share.LastUseTimeStore;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.scene.share.ShareTarget;
import com.zensavan.scene.share.ShareUtils;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.FileUtils;
import com.zensavan.util.GuideGate;
import com.zensavan.util.PackageUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.picker.MediaPreview;
import com.zensavan.videoandsetting.videos.VideoDeleteDialog;
import com.zensavan.videoandsetting.view.ImageDeleteDialog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the single click listener for the fixed buttons and the thumbnail; onClick tells them
 * apart by view id.
 */
public class RecordResultDialog implements View.OnClickListener {
    private static final String REC_FINISH_DIALOG_SHOW = "finish_dialog_show";
    private static final String REC_FINISH_DIALOG_CLOSE = "finish_dialog_close";
    private static final String REC_FINISH_DIALOG_DELETE = "recoder_finish_dialog_delete_click";
    private static final String REC_FINISH_DIALOG_EDIT = "recoder_finish_dialog_edit_click";
    private static final String REC_FINISH_DIALOG_SHARE = "recoder_finish_dialog_share_click";

    private static final String EVENT_SHARE = "share";
    private static final String EVENT_SHARE_MORE = "share_more";

    private static final String PKG_YOUTUBE = "com.google.android.youtube";
    private static final String PKG_WHATSAPP = "com.whatsapp";
    private static final String PKG_FACEBOOK = "com.facebook.katana";
    private static final String PKG_TWITTER = "com.twitter.android";

    private static final String CLASS_WECHAT = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String CLASS_QQ = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String CLASS_WEIBO = "com.sina.weibo.composerinde.ComposerDispatchActivity";

    /**
     * Keys that separate last-use times for video sharing from GIF sharing; queryShareTargets
     * reads and recordShareClick writes with the same key for each type.
     */
    private static final int REMARK_SHARE = 0;
    private static final int REMARK_SHARE_GIF = 4;

    /**
     * The only accepted types; the constructor throws for anything else, and
     * RecordResultActivity.start always passes 0.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_GIF = 1;

    private Context context;
    private String path;
    private int type = TYPE_VIDEO;

    private CustomDialog dialog;
    private CustomDialog shownDialog;
    private FrameLayout extraInfoPanel;
    private LinearLayout shareList;
    private View shareDivider;
    private ImageView thumbView;


    /**
     * Throws IllegalArgumentException when the path is null or empty, or when the type is neither
     * 0 nor 1.
     */
    public RecordResultDialog(Context context, String path, int type) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty");
        }

        if (type != TYPE_VIDEO && type != TYPE_GIF) {
            throw new IllegalArgumentException("error record type");
        }

        // These fields must be set before createView, which branches on type and hands path to the
        // thumbnail and share loaders.
        this.context = context;
        this.path = path;
        this.type = type;

        dialog = new CustomDialog(context);
        View view = createView(context);
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setWindowAnimations(0);
        dialog.setPanelScrollviewMarginBottom(DisplayUtils.dpToPx(20));

        // After setView the content view sits inside a container owned by CustomDialog; its bottom
        // margin is zeroed only when that container uses LinearLayout params, and other layouts
        // are left unchanged.
        ViewGroup.LayoutParams layoutParams = ((View) view.getParent()).getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).bottomMargin = 0;
        }
    }

    private View createView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_record_result_dialog, null);
        contentView.findViewById(R.id.play_btn).setOnClickListener(this);
        contentView.findViewById(R.id.close_btn).setOnClickListener(this);
        contentView.findViewById(R.id.delete_btn).setOnClickListener(this);

        View editBtn = contentView.findViewById(R.id.edit_btn);
        View shareBtn = contentView.findViewById(R.id.share_btn);

        extraInfoPanel = (FrameLayout) contentView.findViewById(R.id.extra_info_panel);
        shareList = (LinearLayout) contentView.findViewById(R.id.share_list);
        shareDivider = contentView.findViewById(R.id.share_divide);
        thumbView = (ImageView) contentView.findViewById(R.id.video_thumb_view);
        // The thumbnail uses the same handler as the play button, so tapping either one opens the
        // preview.
        thumbView.setOnClickListener(this);
        TextView title = (TextView) contentView.findViewById(R.id.title_tv);

        // Video shows a frame thumbnail plus the edit and share buttons. GIF loads through Glide,
        // hides both buttons and never attaches listeners to them.
        if (type == TYPE_VIDEO) {
            loadThumbnail();
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(this);
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);

            title.setText(R.string.durec_recorder_rsl_noti_title);
        } else if (type == TYPE_GIF) {
            loadThumbnailWithGlide();
            editBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);

            title.setText(R.string.durec_gid_saved);
        }

        // The share query starts during construction, before show() is called; populateShareItems
        // drops the results if the dialog is not showing when they arrive.
        startLoadingShares();

        return contentView;
    }

    private void loadThumbnail() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Grabs the frame at time 0 on a worker thread, then posts the bitmap to the main
                // thread because views may only be touched there.
                final Bitmap bitmap = FileUtils.getFrameAtTime(path, 0);
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void loadThumbnailWithGlide() {
        // asBitmap decodes the GIF as a still image, and DiskCacheStrategy.DATA caches the source
        // data on disk.
        GlideUtils.with(context).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbView);
    }

    private void startLoadingShares() {
        ThreadHelper.execute(() -> loadShareItems());
    }

    private void loadShareItems() {
        // PackageManager queries and label and icon loading run on the worker thread; only the
        // view work is posted to the main thread.
        List<ShareTarget> shareTargets = queryShareTargets();
        ThreadHelper.runOnMain(() -> populateShareItems(shareTargets));
    }

    private void populateShareItems(List<ShareTarget> shareTargets) {
        // Skips adding icons when the dialog is not showing, whether it has not been shown yet or
        // was already dismissed.
        if (!dialog.isShowing()) {
            return;
        }
        addShareItems(shareTargets);
        onShareListShown();
        // For video, the inline share row stays hidden even after it is filled, and sharing goes
        // through share_btn instead. For GIF, the row is shown when the list has at least one
        // entry, and a More item counts as one.
        if (type == TYPE_VIDEO) {
            updateShareVisibility(false);
        } else if (type == TYPE_GIF) {
            updateShareVisibility(shareTargets.size() > 0);
        }
    }

    private void onShareListShown() {
    }

    private void addShareItems(List<ShareTarget> shareTargets) {
        // Uses the same GuideGate check as shareOrderOf, so the icon set matches the ranking used
        // to sort the list.
        if (GuideGate.shouldShowGuide(context)) {
            addPackageShareItems(shareTargets);
        } else {
            addClassShareItems(shareTargets);
        }
    }

    private void addPackageShareItems(List<ShareTarget> shareTargets) {
        for (ShareTarget target : shareTargets) {
            ImageView icon = createShareIcon();
            String packageName = target.packageName;
            String label = target.label;
            // A custom icon is used only when both the package and the label match. For example, a
            // YouTube activity with a different label keeps its system icon.
            if (PKG_YOUTUBE.equals(packageName) && "YouTube".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_youtube_selector);
            } else if (PKG_WHATSAPP.equals(packageName) && "WhatsApp".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_whatsapp_selector);
            } else if (PKG_FACEBOOK.equals(packageName) && "Facebook".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_facebook_selector);
            } else {
                // The More item gets side padding from a dimension resource and FIT_CENTER
                // scaling, so its drawable fits inside the cell.
                boolean isMoreItem = target.moreItem;
                if (isMoreItem) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
                    int padding = context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_more_icon_padding);
                    icon.setLayoutParams(layoutParams);
                    icon.setPadding(padding, 0, padding, 0);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                icon.setImageDrawable(target.icon);
            }

            // The More item opens the full share flow; every other icon shares straight to its
            // target.
            icon.setOnClickListener(v -> onPackageShareClick(target, v));
            shareList.addView(icon);
        }
    }

    private void onPackageShareClick(ShareTarget target, View v) {
        if (target.moreItem) {
            onShareMoreClicked();
        } else {
            recordShareClick(target);
        }
    }

    private void addClassShareItems(List<ShareTarget> shareTargets) {
        for (ShareTarget target : shareTargets) {
            ImageView icon = createShareIcon();
            String activityName = target.activityName;
            // Matches on activity class names rather than packages, so only these exact share
            // screens get the custom icons.
            if (CLASS_WECHAT.equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_wechat_selector);
            } else if (CLASS_QQ.equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_qq_selector);
            } else if (CLASS_WEIBO.equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_weibo_selector);
            } else {
                boolean isMoreItem = target.moreItem;
                if (isMoreItem) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
                    int padding = context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_more_icon_padding);
                    icon.setLayoutParams(layoutParams);
                    icon.setPadding(padding, 0, padding, 0);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                icon.setImageDrawable(target.icon);
            }

            icon.setOnClickListener(v -> onClassShareClick(target, v));
            shareList.addView(icon);
        }
    }

    private void onClassShareClick(ShareTarget target, View v) {
        if (target.moreItem) {
            onShareMoreClicked();
        } else {
            recordShareClick(target);
        }
    }

    private void updateShareVisibility(boolean needShow) {
        shareDivider.setVisibility(needShow ? View.VISIBLE : View.GONE);
        shareList.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }

    private ImageView createShareIcon() {
        // Width 0 with weight 1 splits the row equally, so four icons each take about a quarter of
        // the row minus margins; the height is a fixed dimension.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_size));
        params.weight = 1;
        params.leftMargin = params.rightMargin = context.getResources()
                .getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_margin);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    private List<ShareTarget> queryShareTargets() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (type == TYPE_VIDEO) {
            shareIntent.setType("video/*");
        } else if (type == TYPE_GIF) {
            shareIntent.setType("image/*");
        }
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolves = packageManager.queryIntentActivities(shareIntent, 0);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolves) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(packageManager).toString();
            // appTag later forms part of the share event content string, after the "dialog_"
            // prefix.
            target.appTag = PackageUtils.getAppTag(context, resolveInfo.activityInfo.packageName);

            target.icon = resolveInfo.loadIcon(packageManager);
            // The last-use time is read per activity name, under the key for the current type.
            target.lastUsed = LastUseTimeStore.getInstance(context).getLastUseTime(resolveInfo.activityInfo.name,
                    type == TYPE_GIF ? REMARK_SHARE_GIF : REMARK_SHARE);
            // The GuideGate rank is stored in versionCode; Collections.sort below orders the list
            // by ShareTarget's own compareTo.
            target.versionCode = shareOrderOf(target);

            targets.add(target);
        }

        Collections.sort(targets);

        // Lists longer than four are cut to the first three sorted targets plus a More item,
        // giving four icons. For example, seven handlers give 3 + More, while exactly four
        // handlers are all shown with no More item.
        if (targets.size() > 4) {
            List<ShareTarget> preTargets = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                preTargets.add(targets.get(i));
            }
            preTargets.add(createMoreItem());
            targets = preTargets;
        }

        return targets;
    }

    private int shareOrderOf(ShareTarget target) {
        boolean showGuide = GuideGate.shouldShowGuide(context);
        return showGuide ? packageOrder(target.packageName) : classOrder(target.activityName);
    }

    private int packageOrder(String packageName) {
        // Lower numbers rank first: YouTube 0, WhatsApp 1, Facebook 2, Twitter 3, and every other
        // package 4.
        switch (packageName) {
            case PKG_YOUTUBE:
                return 0;

            case PKG_WHATSAPP:
                return 1;

            case PKG_FACEBOOK:
                return 2;

            case PKG_TWITTER:
                return 3;

            default:
                return 4;
        }
    }

    private int classOrder(String activityName) {
        // Ranks WeChat 0, QQ 1 and Weibo 2, and every other activity 3.
        switch (activityName) {
            case CLASS_WECHAT:
                return 0;

            case CLASS_QQ:
                return 1;

            case CLASS_WEIBO:
                return 2;

            default:
                return 3;
        }
    }

    /**
     * The More item has no package or activity name; both click handlers check moreItem before any
     * name is used.
     */
    private ShareTarget createMoreItem() {
        ShareTarget target = new ShareTarget();
        target.moreItem = true;
        target.label = context.getString(R.string.durec_feed_video_more);
        target.appTag = "";
        target.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
        return target;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_btn || id == R.id.video_thumb_view) {
            onPreviewClicked();
        } else if (id == R.id.close_btn) {
            onCloseClicked();
        } else if (id == R.id.edit_btn) {
            onEditClicked();
            // The analytics event is logged after the action has run.
            Analytics.getInstance().logEvent(REC_FINISH_DIALOG_EDIT);
        } else if (id == R.id.delete_btn) {
            onDeleteClicked();
            Analytics.getInstance().logEvent(REC_FINISH_DIALOG_DELETE);
        } else if (id == R.id.share_btn) {
            // The share button uses the same full share flow as the More item; it is only visible
            // for video.
            onShareMoreClicked();
            Analytics.getInstance().logEvent(REC_FINISH_DIALOG_SHARE);
        }
    }

    private void onPreviewClicked() {
        if (type == TYPE_VIDEO) {
            // Video plays through VideoActions with the source "dialog". GIF opens MediaPreview on
            // a single-item list, started from the application context.
            VideoActions.playVideo(context, path, "dialog");
        } else if (type == TYPE_GIF) {
            ArrayList<String> items = new ArrayList<>();
            items.add(path);
            MediaPreview.builder()
                    .setPhotos(items)
                    .setCurrentItem(0)
                    .setFrom("videoEdit")
                    .start(AppContextHolder.get());
            trackEvent("gif_click", "dialog");
        }

        // Dismissing here also finishes RecordResultActivity through the dismiss listener it set.
        dismiss();
    }

    //关闭弹窗
    private void onCloseClicked() {
        dialog.cancel();
        trackEvent(REC_FINISH_DIALOG_CLOSE, type == TYPE_GIF ? "GIF" : "video");
    }

    private void trackEvent(String event, String content) {
    }

    private void recordShareClick(ShareTarget target) {
        if (type == TYPE_VIDEO) {
            // Shares directly, then stores the current time under REMARK_SHARE for this activity
            // name, the same key queryShareTargets reads. The content becomes "dialog_" + appTag,
            // plus "_" + attachment only when the attachment is non-empty.
            ShareUtils.shareVideo(context, target, path);
            LastUseTimeStore.getInstance(context)
                    .setLastUseTime(target.activityName, REMARK_SHARE, System.currentTimeMillis());
            String attachment = ShareUtils.buildAttachment(path);
            trackEvent(EVENT_SHARE,
                    "dialog_" +
                            target.appTag +
                            (TextUtils.isEmpty(attachment) ? "" : "_" + attachment));
        } else if (type == TYPE_GIF) {
            ShareUtils.shareImage(context, target, path);
            LastUseTimeStore.getInstance(context)
                    .setLastUseTime(target.activityName, REMARK_SHARE_GIF, System.currentTimeMillis());
            trackEvent("share_gif_click", "dialog_" + target.appTag);
        }
    }

    private void onShareMoreClicked() {
        if (type == TYPE_VIDEO) {
            // Repeated quick taps are dropped before the share dialog is loaded.
            if (FastClickChecker.isFastClick()) {
                return;
            }

            trackEvent(EVENT_SHARE_MORE, "record");
            // The dialog is dismissed only when a share target is chosen; cancelling the share
            // dialog leaves this dialog open.
            VideoActions.loadVideoByPath(context, path, new ShareDialog.ShareCallback() {
                @Override
                public void onShareClick(String appTag, String shareItem, String position) {
                    String content = "dialog_" + appTag + (TextUtils.isEmpty(shareItem) ? "" : "_" + shareItem);
                    trackEvent(EVENT_SHARE, content);
                    dismiss();
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type == TYPE_GIF) {
            // Returns early on a null context, an empty path, or a missing file, showing a toast
            // for the missing file, before any share dialog is built.
            if (context == null) {
                return;
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (!FileUtils.fileExists(path)) {
                ToastUtil.showLongToast(R.string.durec_picture_not_found);
                return;
            }

            // Built on the application context, opened expanded, and keyed with REMARK_SHARE_GIF,
            // the same key used for inline GIF sharing.
            ShareDialog shareDialog = new ShareDialog(context.getApplicationContext());
            shareDialog.setExpanded(true);
            shareDialog.share(REMARK_SHARE_GIF, path, new ShareDialog.ShareCallback() {
                @Override
                public void onShareClick(String appTag, String shareItem, String position) {
                    String content = "dialog_" + appTag + (TextUtils.isEmpty(shareItem) ? "" : "_" + shareItem);
                    trackEvent("share_gif_click", content);
                    dismiss();
                }

                @Override
                public void onCancel() {
                }
            });
            shareDialog.show();
        }

    }

    private void onEditClicked() {
        // dismiss runs right after the permission request is made, without waiting for the answer;
        // mergeVideo runs later and only if storage access is granted.
        PermissionRequester.requestPermissions(context, granted -> onEditPermissionResult(granted),
                "result_dialog_edit", Permissions.PermissionGroups.storage);
        dismiss();
    }

    private void onEditPermissionResult(boolean granted) {
        if (granted) {
            VideoActions.mergeVideo(context, path);
        }
    }

    private void onDeleteClicked() {
        if (type == TYPE_VIDEO) {
            // Deletes using the application context; for video, both outcome callbacks are empty.
            VideoActions.deleteVideo(context.getApplicationContext(), path, new VideoDeleteDialog.OnVideoDeleteListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail() {

                }
            });
        } else if (type == TYPE_GIF) {
            ArrayList<String> items = new ArrayList<>();
            items.add(path);
            // The GIF is deleted through the batch API using a one-item list, and each outcome is
            // passed to trackEvent.
            VideoActions.deleteImagesBatch(context.getApplicationContext(), items, new ImageDeleteDialog.OnDeleteListener() {
                @Override
                public void onSuccess() {
                    trackEvent("gif_delete_success", "dialog");
                }

                @Override
                public void onFail() {
                    trackEvent("gif_delete_fail", "dialog");
                }
            });
            trackEvent("gif_delete", "dialog");
        }
        // Called for both types right away, before the outcome of the delete is known.
        dismiss();
    }

    public void show() {
        // Calling show again while the dialog is showing does nothing, so the show event is
        // tracked once per display.
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
        shownDialog = dialog;

        trackEvent(REC_FINISH_DIALOG_SHOW, type == TYPE_GIF ? "GIF" : "video");
    }

    public void dismiss() {
        // Posted to the main thread so it can be called from callbacks or worker threads; the
        // dismiss listener set by the activity then finishes it.
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                RecorderLog.logInfo("RecordResultDialog", "dismiss");
            }
        });
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        // Also posted to the main thread, so the listener takes effect only once that posted task
        // has run.
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                dialog.setOnDismissListener(listener);
            }
        });
    }
}
