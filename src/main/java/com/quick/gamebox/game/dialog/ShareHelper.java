/*
 * Shares content to social platforms through a share SDK, either a download link for the app or a
 * game video page with a thumbnail. Each share first asks for the storage permission group, and
 * the share is built and sent only once that is granted. A denial does nothing. One lazily created
 * instance keeps the last activity passed in. The built-in listener uses that activity for its
 * toasts, and releaseActivity clears it. A video without a cover gets a frame taken from the video
 * on a background thread, and the share then continues on the UI thread.
 */
package com.quick.gamebox.game.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.widget.Toast;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.RandomUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.zensavan.R;
import com.zensavan.andpermission.AndPermission;
import com.zensavan.andpermission.Permissions;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.List;

/**
 * 分享辅助类
 */
public class ShareHelper {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ShareHelper instance;
    private Activity activity;
    /**
     * This listener handles shareWebWithDefaultListener and all video shares, and it toasts on
     * whichever activity was stored most recently. On errors, QQ and QZone get the QQ message and
     * every other platform gets the other one.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(activity, "成功了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if (share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.QZONE)) {
                Toast.makeText(activity, activity.getResources().getText(R.string.share_no_qq), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getResources().getText(R.string.share_no_wx), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(activity, "取消了", Toast.LENGTH_LONG).show();
        }

    };

    public static ShareHelper getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, makes sure two racing threads create only one instance.
        if (instance == null) {
            synchronized (ShareHelper.class) {
                if (instance == null) {
                    instance = new ShareHelper();
                }
            }
        }
        return instance;
    }

    public void shareWeb(Activity activity, final SHARE_MEDIA media, final UMShareListener listener) {
        this.activity = activity;
        AndPermission.with(activity).runtime().permission(Permissions.PermissionGroups.storage).onGranted(extra -> {
            // The link is the share base URL followed by the app's version name. Results go to the
            // caller's listener instead of the built-in one.
            final UMWeb web = new UMWeb(RequestManager.SHARE_URL + AppUtils.getVersionName(MyApplication.initMainProcess()));
            web.setTitle(activity.getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_title)); //标题
            web.setThumb(new UMImage(MyApplication.initMainProcess(), com.quick.gamebox.cloudgame.streaming.R.mipmap.icon_rec));  //缩略图
            web.setDescription(activity.getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_content));//描述
            new ShareAction(activity).setPlatform(media).withMedia(web).setCallback(listener).share();
        }).onDenied(extra -> {

        }).start();
    }

    public void shareWebWithDefaultListener(Activity activity, final SHARE_MEDIA media) {
        this.activity = activity;
        // Same link, title, thumbnail and description as shareWeb, but results go to the built-in
        // toast listener.
        AndPermission.with(activity).runtime().permission(Permissions.PermissionGroups.storage).onGranted(extra1 -> {
            final UMWeb web = new UMWeb(RequestManager.SHARE_URL + AppUtils.getVersionName(MyApplication.initMainProcess()));
            web.setTitle(activity.getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_title)); //标题
            web.setThumb(new UMImage(MyApplication.initMainProcess(), com.quick.gamebox.cloudgame.streaming.R.mipmap.icon_rec));  //缩略图
            web.setDescription(activity.getResources().getString(com.quick.gamebox.cloudgame.streaming.R.string.download_share_content));//描述
            new ShareAction(activity).setPlatform(media).withMedia(web).setCallback(shareListener).share();
        }).onDenied(extra -> {

        }).start();
    }

    public void shareVideo(Activity activity, SHARE_MEDIA media, VideoModel model) {
        this.activity = activity;
        String packageName = model.getPackageName();
        // 游戏包名为空时随机给了一个包名
        if (TextUtils.isEmpty(packageName)) {
            packageName = randomGamePackage();
        }
        // This is copied into an effectively final local because the permission lambda cannot
        // capture the reassigned packageName.
        String finalPackageName = packageName;
        AndPermission.with(activity).runtime().permission(Permissions.PermissionGroups.storage).onGranted(extra -> {
            // For a model with id 42 and version name 1.2.0, this is the video base URL, then the
            // package, then "&vid=42&tk=1&v=1.2.0".
            String baseUrl = RequestManager.VIDEO_SHARE_URL + finalPackageName + "&vid=" + model.getId()
                    + "&tk=1&v=" + AppUtils.getVersionName(activity);

            UMVideo umVideo = new UMVideo(baseUrl);//视频的网络url
            umVideo.setTitle(model.getTitle());//视频的标题
            if (TextUtils.isEmpty(model.getCover())) {
                // Reading a frame from the video runs off the UI thread. Setting the thumbnail and
                // starting the share are done back on the UI thread.
                new Thread(() -> {
                    Bitmap frame = getVideoFrame(model.getUrl());
                    activity.runOnUiThread(() -> {
                        umVideo.setThumb(new UMImage(activity, frame));//视频的缩略图
                        startVideoShare(activity, media, umVideo, model);
                    });
                }).start();
            } else {
                umVideo.setThumb(new UMImage(activity, model.getCover()));
                startVideoShare(activity, media, umVideo, model);
            }
        }).onDenied(extra -> {

        }).start();
    }

    private void startVideoShare(Activity activity, SHARE_MEDIA media, UMVideo umVideo, VideoModel model) {
        // The video title is reused as the description, and results always go to the built-in
        // listener.
        umVideo.setDescription(model.getTitle());//视频的描述
        new ShareAction(activity)
                .setPlatform(media)
                .withMedia(umVideo)
                .setCallback(shareListener)
                .share();
    }

    private String randomGamePackage() {
        String gamePackages[] = {"com.sofunny.Sausage", "com.tencent.tmgp.pubgmhd", "com.minitech.miniworld", "com.tencent.tmgp.sgame", "com.netease.x19"};
        // The index must stay within 0 to 4 to fit the five entries (randomInt includes both ends).
        int randomIndex = RandomUtils.randomInt(0, 4);
        return gamePackages[randomIndex];
    }

    /**
     * Returns the frame the retriever picks when no time is given, or null if the source is
     * rejected with IllegalArgumentException. The retriever is released in every case.
     */
    public static Bitmap getVideoFrame(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                // release is declared to throw IOException, so it needs its own try inside the
                // finally block.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Drops the stored activity so the singleton no longer references it.
     */
    public void releaseActivity() {
        if (this.activity != null) {
            this.activity = null;
        }
    }
}
