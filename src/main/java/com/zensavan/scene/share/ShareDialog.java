/*
 * Shows a bottom sheet grid of apps that can receive a video, images or text, and sends the
 * content to the app the user picks. Callers set data first through setShareData, share,
 * shareVideo or shareFile, then call show, which queries matching activities on a background
 * thread and builds the dialog on the main thread. Apps are ordered by ShareTarget's ranking; past
 * eight entries only seven stay visible plus a 'more' tile, and the rest wait in moreApps until a
 * tap or an upward drag expands them. A click launches the share through ShareUtils, records the
 * use time for every type except 2, reports to the callback and dismisses the dialog.
 */
package com.zensavan.scene.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.permission.DialogActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AnalyticsLogger;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.PackageUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {

    /**
     * Items in adapter order; the adapter reads this list directly, so once it is attached every
     * change needs a matching notify call, as expandMore does.
     */
    private List<ShareTarget> apps;
    /**
     * Apps hidden behind the 'more' tile; stays empty when eight or fewer apps exist, when
     * expanded is set, and after expandMore has run.
     */
    private List<ShareTarget> moreApps;
    private CustomDialog dialog;
    private RecyclerView recyclerView;
    private ShareAdapter adapter;
    /**
     * When true, limitVisibleApps leaves every app visible and adds no 'more' tile; it must be set
     * before show to take effect.
     */
    private boolean expanded = false;
    private Context context;
    private boolean multiple;
    /**
     * Selects the MIME type in queryApps, the branch in onAppClick and the type part of the
     * use-time key.
     */
    private int shareType;
    /**
     * File paths for media types, the text itself for types 2 and 3; show does nothing while this
     * is null or empty.
     */
    private List<String> paths;
    private ShareCallback callback;
    /**
     * Read only by the type 0 branch of onAppClick, for its promoted and retailer checks and ad
     * description.
     */
    private VideoInfo video;
    /**
     * The drag start is taken on the first MOVE and cleared on UP, so each gesture is measured
     * from where it began.
     */
    private boolean touchStarted;
    private float touchStartY;

    public interface ShareCallback {
        /**
         * Lets the caller rewrite the text for the receiving package before types 2 and 3 are
         * sent; the default keeps it unchanged.
         */
        default String resolveTarget(String path, String target) {
            return path;
        }

        void onCancel();

        /**
         * key is packageName#activityName; attachment is null except for types 0 and 1, which send
         * a description of the shared files.
         */
        void onShareClick(String key, String attachment, String packageName);
    }

    public ShareDialog(Context context) {
        this.context = context;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * 统一设置分享数据
     *
     * @param shareType 分享的类型0视频，1图片, 2文本, 3短文，4长图
     * @param paths     分享的路径
     * @param callback  分享的回调接口
     * @param multiple  图片类型是否支持多选
     */
    public void setShareData(int shareType, ArrayList<String> paths, ShareCallback callback, boolean multiple) {
        this.multiple = multiple;
        this.shareType = shareType;
        this.paths = paths;
        this.callback = callback;
    }

    /**
     * 分享
     *
     * @param shareType 分享的类型0视频，1图片, 2文本, 3短文，4长图
     * @param path      分享的路径
     * @param callback  分享的回调接口
     */
    public void share(int shareType, String path, ShareCallback callback) {
        // Wraps the single path in a one-item list and turns multi-select off.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        setShareData(shareType, paths, callback, false);
    }

    public void shareVideo(int shareType, VideoInfo videoInfo, ShareCallback callback) {
        video = videoInfo;
        // The video's own path becomes the shared path, and its flags are read later if the type
        // is 0.
        share(shareType, video.getPath(), callback);
    }

    public void shareFile(int shareType, String path, ShareCallback callback) {
        // A new VideoInfo replaces any earlier one, so onAppClick does not read a previous video's
        // details for this file.
        video = new VideoInfo();
        share(shareType, path, callback);
    }

    public void show() {
        if (paths != null && paths.size() > 0) {
            // The package query and icon loading run off the main thread, as they can be slow.
            ThreadHelper.execute(() -> prepareAndShow());
        }
    }

    private void prepareAndShow() {
        loadApps();
        // The dialog is built on the main thread only after apps is filled, because the adapter
        // reads apps as soon as it is attached.
        ThreadHelper.runOnMain(() -> showDialog());
    }

    private void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_share_layout, null);
        initList(view);
        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setWidth(DeviceInfo.getScreenWidth(context))
                .setGravity(Gravity.BOTTOM)
                .setWindowAnimations(R.style.durec_bottom_dialog_anim)
                .setTitle((String) null)
                .setView(view)
                .setCancelable(true)
                .setBackground(context.getResources().getDrawable(R.drawable.du_dialog_normal_bg))
                .setClearMargin(true)
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> onDialogCancel(dialog));

        // An Activity context hosts the dialog directly; any other context goes through
        // DialogActivity, which hands back the created dialog via setDialog so a click can dismiss
        // it.
        if (context instanceof Activity) {
            dialog = builder.create(context);
            dialog.show();
        } else {
            String from = "分享";
            DialogActivity.show(context, builder, true, false, dialog -> setDialog(dialog), from);
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void setDialog(CustomDialog dialog) {
        this.dialog = dialog;
    }

    private void initList(View view) {
        recyclerView = view.findViewById(R.id.durec_share_list_recycle_view);
        // Four columns, so the collapsed list of seven apps plus the 'more' tile fills exactly two
        // rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.addItemDecoration(new SpacingDecoration(context.getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
        recyclerView.setOnTouchListener((v, event) -> onListTouch(v, event));
        adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);
    }

    private boolean onListTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!touchStarted) {
                    touchStarted = true;
                    touchStartY = event.getY();
                }
                float move = event.getY();
                float diff = touchStartY - move;
                // Y grows downward, so a positive difference means the finger rose; e.g. start 300
                // and current 285 give 15, which is over 10 and expands the list.
                if (diff > 10) {
                    // After the first expansion moreApps is empty, so later moves in the same or
                    // new drags change nothing.
                    if (moreApps != null && moreApps.size() > 0) {
                        expandMore();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                touchStarted = false;
                touchStartY = 0;
                break;

        }
        // Returning false leaves the event to the RecyclerView, so scrolling and item clicks still
        // work.
        return false;
    }

    private void loadApps() {
        queryApps();
    }

    // Keeps the first seven apps and collapses the rest behind a "more" item
    private void limitVisibleApps() {
        // Only lists of nine or more are trimmed, since eight fit without a tile; e.g. 12 apps
        // keep indexes 0 to 6, move 7 to 11 into moreApps and add the tile as the eighth item.
        if (!expanded && apps.size() > 8) {
            for (int i = 7; i < apps.size(); i++) {
                moreApps.add(apps.get(i));
            }

            // ShareTarget does not override equals, so removeAll takes out exactly the moved
            // objects by identity.
            apps.removeAll(moreApps);
            ShareTarget more = new ShareTarget();
            more.moreItem = true;
            more.label = context.getString(R.string.durec_feed_video_more);
            more.icon = context.getResources().getDrawable(R.drawable.durec_share_dialog_item_more_selector);
            apps.add(more);
        }
    }

    private void queryApps() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(shareType == 0 ? "video/*" : (shareType == 1 || shareType == 4) ? "image/*" : "text/plain");

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        // New lists on every query, so showing the dialog again does not mix in earlier results.
        apps = new ArrayList<>();
        moreApps = new ArrayList<>();

        for (ResolveInfo info : resolveInfos) {
            ShareTarget app = new ShareTarget();
            app.packageName = info.activityInfo.packageName;
            app.activityName = info.activityInfo.name;
            app.label = info.loadLabel(packageManager).toString();
            app.appTag = PackageUtils.getAppTag(context, info.activityInfo.packageName);
            app.icon = info.loadIcon(packageManager);
            // Reads the same activity name and type key that onAppClick writes, so recently used
            // activities rank higher for this share type.
            app.lastUsed = LastUseTimeStore.getInstance(context).getLastUseTime(info.activityInfo.name, shareType);

            // versionCode holds the provider flag, which ShareTarget compares before the use time.
            app.versionCode = ShareIntentHelper.getProviderFlag(context, app.packageName, app.activityName);
            apps.add(app);
        }

        // Sorting must come before limitVisibleApps so the best-ranked seven stay visible.
        Collections.sort(apps);
        limitVisibleApps();
    }

    private boolean isMoreItem(ShareTarget target) {
        // A null target counts as a normal app, not the 'more' tile.
        if (target == null) {
            return false;
        } else {
            return target.moreItem;
        }
    }

    private void expandMore() {
        if (moreApps != null && moreApps.size() > 0) {
            // The trailing 'more' tile is dropped before the hidden apps are appended after the
            // visible ones.
            apps.remove(apps.size() - 1);
            apps.addAll(moreApps);
            // Clearing makes later calls from a tap or a drag do nothing.
            moreApps.clear();
            // Position 7, the old "more" slot, now holds an app; positions 8 onward are new.
            // E.g. 12 apps after expanding gives one change at 7 and 4 inserts, positions 8 to 11.
            adapter.notifyItemChanged(7);
            adapter.notifyItemRangeInserted(8, apps.size() - 8);
        }
    }

    private void onAppClick(final ShareTarget target) {
        String attachment = null;
        // Type 1 shares images and builds an attachment description; type 4 shares the same way
        // but sends a null attachment.
        if (shareType == 1) {
            ShareUtils.shareImages(context, target, paths);
            attachment = ShareUtils.buildAttachments(paths);
            LastUseTimeStore.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 4) {
            ShareUtils.shareImages(context, target, paths);
            LastUseTimeStore.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 0) {
            // if is promoted video
            if (video.isPromotedVideo()) {
                // Promoted and retailer videos both send the ad description as the leading title
                // text.
                ShareUtils.shareVideoWithText(context, target, paths.get(0), video.getAdDesc());
            } else if (video.isRetailerVideo()) {
                ShareUtils.shareVideoWithText(context, target, paths.get(0), video.getAdDesc());
            } else {
                ShareUtils.shareVideo(context, target, paths.get(0));
            }
            attachment = ShareUtils.buildAttachments(paths);
            LastUseTimeStore.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 2) {
            // For text types paths holds the text itself, which the callback may rewrite for the
            // chosen package.
            String text = paths.get(0);
            if (this.callback != null) {
                text = this.callback.resolveTarget(text, target.packageName);
            }
            // Unlike the other types, type 2 records no use time here.
            ShareUtils.shareText(context, target, text);

        } else if (shareType == 3) {
            String txt = paths.get(0);
            if (this.callback != null) {
                txt = this.callback.resolveTarget(txt, target.packageName);
            }
            ShareUtils.shareText(context, target, txt);
            LastUseTimeStore.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        }

        // Runs for every type after the launch attempt, whether or not the target started, since
        // ShareUtils catches start failures.
        if (callback != null) {
            callback.onShareClick(target.packageName + "#" + target.activityName, attachment, target.packageName);
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView iconView;
        TextView labelView;

        ShareViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.durec_share_item_layout);
            iconView = view.findViewById(R.id.durec_share_icon);
            labelView = view.findViewById(R.id.durec_share_label);
        }
    }

    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // apps is filled by queryApps before the adapter is created, so it is not null here.
            return apps.size();
        }

        public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_share_item_layout, parent, false);
            return new ShareViewHolder(view);
        }

        public void bindHolder(ShareViewHolder holder, int position) {
            final ShareTarget target = apps.get(position);
            LinearLayout.LayoutParams params;
            // The 'more' tile gets the primary color and a fixed square icon size; app icons fill
            // their cell.
            if (isMoreItem(target)) {
                holder.labelView.setTextColor(context.getResources().getColor(R.color.durec_colorPrimary));
                int size = context.getResources().getDimensionPixelOffset(R.dimen.durec_share_list_icon_size);
                params = new LinearLayout.LayoutParams(size, size);
            } else {
                holder.labelView.setTextColor(context.getResources().getColor(R.color.durec_share_item_app_label_color));
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            holder.labelView.setText(target.label);
            holder.iconView.setLayoutParams(params);
            holder.iconView.setImageDrawable(target.icon);

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A target with this package name acts as a copy action: it logs paths.get(0),
                    // shows a toast and reports with a null attachment instead of launching an
                    // app.
                    if ("share_item_copy_nam".equals(target.packageName)) {
                        String copy = paths.get(0);
                        RecorderLog.logInfo("ShareDialog", "onClick: " + copy);
                        AnalyticsLogger.copyText("Product-Link", copy);
                        ToastUtil.showLongToast(R.string.copy_success);
                        if (callback != null) {
                            String attachment = null;
                            callback.onShareClick(target.packageName + "#" + target.activityName, attachment, target.packageName);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else if (isMoreItem(target)) {
                        // Tapping the 'more' tile expands in place; the dialog stays open.
                        expandMore();
                    } else {
                        onAppClick(target);
                    }
                }
            });
        }

    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int bottomSpacing;

        public SpacingDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds the same gap below every cell and nothing on the other sides.
            outRect.set(0, 0, 0, bottomSpacing);
        }
    }

}
