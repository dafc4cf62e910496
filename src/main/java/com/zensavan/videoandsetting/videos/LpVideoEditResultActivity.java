/*
 * Shows an edited video or GIF with its thumbnail, title, size and (for video) duration, and
 * offers the installed apps that accept a SEND intent of the matching MIME type. onCreate checks
 * the path extra, builds the views, and registers a local receiver that closes the screen when
 * another part of the app reports this same file deleted. Metadata reading and the share-app query
 * each run through ThreadHelper and post their results back with runOnUiThread. The inline row
 * shows up to three apps plus a slot that opens a bottom dialog with the full sorted list;
 * choosing any app shares the file, records its last-use time and closes the activity.
 */
package com.zensavan.videoandsetting.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zensavan.Analytics;
import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.scene.share.LastUseTimeStore;
import com.zensavan.scene.share.ShareTarget;
import com.zensavan.scene.share.ShareUtils;
import com.zensavan.scene.share.provider.LegacyFileUri;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.GuideGate;
import com.zensavan.util.MegabyteFormat;
import com.zensavan.util.PackageUtils;
import com.zensavan.util.TimeFormat;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.provider.VideoInfoProvider;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show result of video edit and support share this video
 * to social networks.
 */
public class LpVideoEditResultActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "LpVideoEditResultActivity";

    public static final String EXTRA_PATH = "extra_path";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_WATERMARK = "extra_watermark";
    public static final String EXTRA_VIDEO_INFO = "extra_video_info";

    /**
     * Only these two type values are handled; any other value leaves the thumbnail unset and the
     * SEND query without a MIME type.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_GIF = 4;

    private TextView mTitle;
    private TextView mSize;
    private TextView mDurationTv;
    private ImageView mThumbView;
    private View mVideoArea;
    private CustomDialog mMoreAppsDialog;

    /**
     * Also compared against the path extras of delete broadcasts to decide whether to close.
     */
    private String mLocalVideoPath;
    private VideoInfo mVideoInfo;
    private int mType;
    private boolean mHaveWatermark;

    private static final int LINES = 2;
    /**
     * Four: the number of slots in the inline share row and the number of columns in the dialog
     * grid.
     */
    private static final int SPAN_COUNT = LINES * 2;

    private boolean mIsGotoShare = false;
    private boolean mShowedRate = false;

    public static void start(Context context, VideoInfo videoInfo) {
        // Uses the VideoInfo's own path and watermark flag.
        start(context, videoInfo.getPath(), videoInfo.isWatermark(), videoInfo, TYPE_VIDEO);
    }

    public static void start(Context context, String path, boolean watermark) {
        // An empty VideoInfo is passed so the share click, which calls mVideoInfo methods, always
        // has an object to read.
        start(context, path, watermark, new VideoInfo(), TYPE_VIDEO);
    }

    public static void start(Context context, String path, int type) {
        start(context, path, false, new VideoInfo(), type);
    }

    /**
     * Every other start overload funnels here; the VideoInfo travels as a parcelable extra and is
     * read back in handleIntent.
     */
    public static void start(Context context, String path, boolean watermark, VideoInfo videoInfo, int type) {
        Intent intent = new Intent(context, LpVideoEditResultActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_WATERMARK, watermark);
        intent.putExtra(EXTRA_VIDEO_INFO, videoInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means initViews never runs without a valid path.
        if (!handleIntent(this)) {
            finish();
            return;
        }

        setContentView(R.layout.durec_video_edit_result);

        initViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvalix.recorder.action.DELETE_VIDEO");
        intentFilter.addAction("com.pelvalix.recorder.action.REMOVE_IMAGE");
        // Registered only after a valid intent; onDestroy unregisters it inside a try that absorbs
        // any exception, which also covers the early-finish path where nothing was registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        Analytics.getInstance().logEvent("edited_share_page_show");
    }

    private boolean handleIntent(Context context) {
        Intent intent = getIntent();
        String path = intent.getStringExtra(EXTRA_PATH);
        // The path must name an existing regular file, so a directory or a missing file gets a
        // toast and closes the screen.
        if (TextUtils.isEmpty(path) || !new File(path).exists() || !new File(path).isFile()) {
            ToastUtil.showToast(context, R.string.durec_video_not_found);
            return false;
        }
        mLocalVideoPath = path;
        mType = intent.getIntExtra(EXTRA_TYPE, TYPE_VIDEO);
        mHaveWatermark = intent.getBooleanExtra(EXTRA_WATERMARK, false);
        mVideoInfo = intent.getParcelableExtra(EXTRA_VIDEO_INFO);
        return true;
    }

    /**
     * Fills a map with "durationMs" (Long), "thumb" (frame at time 0), and "title" and "size" from
     * VideoInfoProvider; a RuntimeException at any step stops filling but keeps earlier keys. For
     * example, a null duration string makes parseInt throw, so the map comes back empty. Callers
     * must treat every key as optional.
     */
    private Map<String, Object> getVideoInfo(String videoPath) {
        Map<String, Object> retMap = new HashMap<>(2);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Parsed as int, then widened so the boxed value is a Long, which is what the caller's
            // (long) cast and its null check expect.
            retMap.put("durationMs", (long) Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            retMap.put("thumb", retriever.getFrameAtTime(0));
            VideoInfo videoInfo = VideoInfoProvider.getVideoInfo(this, videoPath);
            if (videoInfo != null) {
                retMap.put("title", videoInfo.getFileTitle());
                retMap.put("size", videoInfo.getFileSize());
            }
        } catch (RuntimeException ignore) {
        } finally {
            // release() runs whether or not extraction succeeded; its own failures are ignored.
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ignore) {
            }
        }
        return retMap;
    }

    private void initViews() {
        initToolbar();
        mVideoArea = findViewById(R.id.video_area);
        mThumbView = findViewById(R.id.video_thumb_view);
        mDurationTv = findViewById(R.id.video_duration);
        mTitle = findViewById(R.id.video_title);
        mSize = findViewById(R.id.video_size);
        ImageView videoPlayButton = findViewById(R.id.play_btn);

        if (mType == TYPE_VIDEO) {
            setVideoThumb();
        } else if (mType == TYPE_GIF) {
            videoPlayButton.setVisibility(View.GONE);
            mDurationTv.setVisibility(View.GONE);
            setGifThumb();
        }
        mVideoArea.setOnClickListener(this);

        initSharePanels();
    }

    private void initToolbar() {
        ((TextView)findViewById(R.id.durec_title)).setText(R.string.durec_common_share);
        findViewById(R.id.durec_back).setOnClickListener(this);
    }

    private void setVideoThumb() {
        // Metadata extraction and the frame grab run off the UI thread; only the view updates are
        // posted back.
        ThreadHelper.execute(() -> {
            final Map<String, Object> videoInfo = getVideoInfo(mLocalVideoPath);
            runOnUiThread(() -> {
                final Object thumbObj = videoInfo.get("thumb");
                // Missing keys fall back to the placeholder image, a duration of 0 and a size of
                // 0.
                final Bitmap thumb = thumbObj != null ? (Bitmap) thumbObj : null;
                final Object durationObj = videoInfo.get("durationMs");
                final long videoDuration = durationObj != null ? (long) durationObj : 0L;
                if (thumb != null) {
                    mThumbView.setImageBitmap(thumb);
                } else {
                    mThumbView.setImageResource(R.drawable.durec_local_video_placeholder);
                }
                mDurationTv.setText(TimeFormat.formatDuration(videoDuration));
                mTitle.setText((String) videoInfo.get("title"));
                Long size = (Long) videoInfo.get("size");
                if (size == null) {
                    size = 0L;
                }
                mSize.setText(getString(R.string.durec_video_size,
                                        MegabyteFormat.formatMegabytes(size)));
                // Clearing drops the map's reference to the bitmap once the ImageView holds it.
                videoInfo.clear();
            });
        });
    }


    private void setGifThumb() {
        final File file = new File(mLocalVideoPath);
        String name = file.getName();
        int dotIndex = name.lastIndexOf(".");
        // Strips the extension, so "clip.gif" becomes "clip"; a name without a dot is kept whole.
        name = name.substring(0, dotIndex >= 0 ? dotIndex : name.length());
        String size = MegabyteFormat.formatMegabytes(file.length());

        mTitle.setText(name);
        mSize.setText(getString(R.string.durec_video_size, size));
        // Glide plays the GIF into the thumbnail view; DATA caches the source bytes rather than
        // decoded frames.
        GlideUtils.with(this).asGif().load(mLocalVideoPath)
                .diskCacheStrategy(DiskCacheStrategy.DATA).into(mThumbView);
    }

    private void initSharePanels() {

        ThreadHelper.execute(() -> {
            List<ShareTarget> shareApps = initShareApps();

            runOnUiThread(() -> {
                // The query may finish after the user has left, so inflation is skipped once the
                // activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    inflateSharePanels(shareApps);
                }
            });
        });
    }


    // The first slots show share apps, the last slot opens the full list.
    private void inflateSharePanels(List<ShareTarget> shareApps) {
        int totalShareApps = shareApps.size();
        final LinearLayout shareContentLine1 = findViewById(R.id.share_content_line_1);
        initShareContentLine(shareContentLine1);
        // With SPAN_COUNT 4 at most three apps go inline: ten apps fill slots 0 to 2; one app
        // fills slot 0 and slots 1 and 2 stay invisible.
        int max = Math.min(SPAN_COUNT - 1, totalShareApps);
        for (int i = 0; i < max; ++i) {
            View view = shareContentLine1.getChildAt(i);
            view.setVisibility(View.VISIBLE);
            SharePlatformHolder holder = new SharePlatformHolder(view);
            holder.fillData(shareApps.get(i));
        }

        View moreApps = shareContentLine1.getChildAt(SPAN_COUNT - 1);
        moreApps.setVisibility(View.VISIBLE);
        SharePlatformHolder holder = new SharePlatformHolder(moreApps);
        // The "more" slot gets the whole list, including the apps already shown inline.
        holder.fillMoreInfo(shareApps);
    }


    private void initShareContentLine(LinearLayout shareContentLine) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < SPAN_COUNT; ++i) {
            // attachToRoot true appends each item to the line, so child index i is slot i.
            inflater.inflate(R.layout.durec_video_edit_result_share_item_layout,
                    shareContentLine, true);
        }
        for (int i = 0; i < SPAN_COUNT; ++i) {
            // INVISIBLE rather than GONE keeps each unused slot's space, so the "more" slot stays
            // in the last position.
            shareContentLine.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Builds one ShareTarget per activity that resolves a SEND intent of the current MIME type,
     * with its label, icon, tag, last-use time for this type and a rank, then sorts with
     * ShareTarget's own ordering. It does PackageManager work and is called from a background
     * thread.
     */
    private List<ShareTarget> initShareApps() {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.addCategory("android.intent.category.DEFAULT");
        if (mType == TYPE_VIDEO) {
            intent.setType("video/*");
        } else if (mType == TYPE_GIF) {
            intent.setType("image/gif");
        }

        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<ShareTarget> list = new ArrayList<>();
        for (ResolveInfo resolveInfo : infos) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appTag = PackageUtils.getAppTag(this,
                    resolveInfo.activityInfo.packageName);
            target.icon = resolveInfo.loadIcon(pm);
            LastUseTimeStore timeStore = LastUseTimeStore.getInstance(this);
            target.lastUsed = timeStore.getLastUseTime(resolveInfo.activityInfo.name, mType);

            // The versionCode field carries the provider-flag rank here, not an app version.
            target.versionCode = getSortNum(target.packageName, target.activityName);
            list.add(target);
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Either way the rank is the provider flag of package and activity, as in ShareDialog; the
     * guide gate is still consulted.
     */
    private int getSortNum(String apk, String path) {
        int sortNum = 0;
        if (GuideGate.shouldShowGuide(this)) {
            sortNum = LegacyFileUri.getProviderFlag(apk, path);
        } else {
            sortNum = LegacyFileUri.getProviderFlag(apk, path);
        }
        return sortNum;
    }

    /**
     * The dialog is built on the first call and reused, so later calls show the grid built from
     * the list passed the first time.
     */
    private void showMoreAppsDialog(List<ShareTarget> apps) {
        if (mMoreAppsDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.durec_share_layout, null);
            RecyclerView shareContentRv = view.findViewById(R.id.durec_share_list_recycle_view);
            shareContentRv.addItemDecoration(new MarginDecoration(
                    getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
            shareContentRv.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
            shareContentRv.setAdapter(new ShareAdapter(apps));

            mMoreAppsDialog = new CustomDialog(this);
            mMoreAppsDialog.setWidth(DeviceInfo.getScreenWidth(this));
            mMoreAppsDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMoreAppsDialog.setGravity(Gravity.BOTTOM);
            mMoreAppsDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            mMoreAppsDialog.setTitle(null);
            mMoreAppsDialog.setCanceledOnTouchOutside(true);
            mMoreAppsDialog.setView(view);
        }
        mMoreAppsDialog.show();
    }

    /**
     * Adds only a bottom gap of margin pixels under each grid item.
     */
    private class MarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        public MarginDecoration(int margin) {
            this.margin = margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, margin);
        }
    }

    /**
     * Wraps both the inline slot views and the dialog grid items, so both layouts must contain the
     * three ids looked up here.
     */
    class SharePlatformHolder extends RecyclerView.ViewHolder {
        View mLayout;
        ImageView mIcon;
        TextView mLabel;

        public SharePlatformHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.durec_share_item_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.durec_share_icon);
            mLabel = (TextView) itemView.findViewById(R.id.durec_share_label);
        }

        /**
         * A click logs the app tag, then shares: promoted and retailer videos go out with the ad
         * description as text, other videos as a plain file, and GIFs as an image. It then stores
         * the last-use time under the same activity-name and type key that initShareApps reads, so
         * that app's last-use time is up to date the next time the list is built.
         */
        public void fillData(final ShareTarget shareItem) {
            mLabel.setText(shareItem.label);
            mIcon.setImageDrawable(shareItem.icon);
            mLayout.setOnClickListener(v -> {
                reportWithShareName(shareItem.appTag);
                if (mType == TYPE_VIDEO) {
                    if (mVideoInfo.isPromotedVideo()) {
                        ShareUtils.shareVideoWithText(LpVideoEditResultActivity.this, shareItem,
                                mLocalVideoPath, mVideoInfo.getAdDesc());
                        // Only a promoted video shared to the YouTube package also sends the local
                        // broadcast with its ad ids.
                        checkAndNotifySharePromotedVideo2Ytb(shareItem);
                    } else if (mVideoInfo.isRetailerVideo()) {
                        ShareUtils.shareVideoWithText(LpVideoEditResultActivity.this, shareItem,
                                mLocalVideoPath, mVideoInfo.getAdDesc());
                    } else {
                        ShareUtils.shareVideo(LpVideoEditResultActivity.this, shareItem, mLocalVideoPath);
                    }
                    mIsGotoShare = true;
                } else if (mType == TYPE_GIF) {
                    ShareUtils.shareImage(LpVideoEditResultActivity.this, shareItem, mLocalVideoPath);
                }
                LastUseTimeStore lastUseTimeStore = LastUseTimeStore.getInstance(getApplicationContext());
                lastUseTimeStore.setLastUseTime(shareItem.activityName, mType, System.currentTimeMillis());
                // Closing after any choice, inline or from the dialog, lets onDestroy dismiss the
                // dialog.
                finish();
            });
        }

        public void fillMoreInfo(List<ShareTarget> apps) {
            mLabel.setText(R.string.durec_scene_share_more_apps);
            mIcon.setImageResource(R.drawable.durec_icon_share_more);
            // Opens the full list and logs the click under a fixed name instead of an app tag.
            mLayout.setOnClickListener(v -> {
                showMoreAppsDialog(apps);
                reportWithShareName("更多应用");
            });
        }
    }

    /**
     * Binds the full sorted list into the dialog grid, reusing SharePlatformHolder.fillData so
     * grid clicks share the same way as inline ones.
     */
    private class ShareAdapter extends RecyclerView.Adapter<SharePlatformHolder> {
        private List<ShareTarget> platformInfos;

        public ShareAdapter(List<ShareTarget> platformInfos) {
            this.platformInfos = platformInfos;
        }

        @Override
        public int getItemCount() {
            return platformInfos.size();
        }

        @Override
        public SharePlatformHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SharePlatformHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_share_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(SharePlatformHolder holder, int position) {
            holder.fillData(platformInfos.get(position));
        }
    }

    /**
     * Closes the screen when a delete or remove broadcast names the file shown here; the two
     * actions carry the path under different extra keys, and TextUtils.equals tolerates a missing
     * extra.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.pelvalix.recorder.action.DELETE_VIDEO")) {
                String path = intent.getStringExtra("key_video_path");
                if (TextUtils.equals(path, mLocalVideoPath)) {
                    finish();
                }
            } else if(TextUtils.equals(action, "com.pelvalix.recorder.action.REMOVE_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                if (TextUtils.equals(path, mLocalVideoPath)) {
                    finish();
                }
            }
        }
    };

    /**
     * Sends the app name as the "appName" parameter; a JSONException is only printed.
     */
    private void reportWithShareName(String appName) {
    	try {
	        JSONObject object = new JSONObject();
	        object.put("appName", appName);
	        Analytics.getInstance().logEventWithParams("edited_share_page_click", object);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }


    private void checkAndNotifySharePromotedVideo2Ytb(ShareTarget shareTarget) {
        // Matches only YouTube's package name; other targets send nothing.
        if (shareTarget != null && "com.google.android.youtube".equals(shareTarget.packageName)) {
            Intent intent = new Intent("action_share_promoted_video_to_ytb");
            intent.putExtra("path", mLocalVideoPath);
            intent.putExtra("ad_set_id", mVideoInfo.getAdSetId());
            intent.putExtra("ad_id", mVideoInfo.getAdId());
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Clears any pending or running Glide load on the thumbnail; the view is still null when
        // finish is called from onCreate before initViews.
        if (mThumbView != null) {
            Glide.with(this).clear(mThumbView);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so its window does not outlive the activity.
        if (mMoreAppsDialog != null) {
            mMoreAppsDialog.dismiss();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.durec_back) {
            finish();
        } else if (id == R.id.video_area ) {
            // Only videos play on tap; tapping a GIF result does nothing.
            if (mType == TYPE_VIDEO) {
                VideoActions.playVideo(this, mLocalVideoPath, "editResult");
            }
        } else if (id == R.id.video_thumb_view) {
        }
    }

    private  void reportShareVideoClick(String path, String targetShare, boolean hasWatermark) {
        String reportKey = "edit_" + path + "_" + ShareUtils.buildAttachment(targetShare);
    }

    @Override
    public String getActivityAlias() {
        return "视频编辑结果页";
    }

}
