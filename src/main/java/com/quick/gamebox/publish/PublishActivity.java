/*
 * Screen that takes a local video path, shows the video's first frame and duration, and publishes
 * it with a user-entered title through PublishPresenter. On creation it asks the presenter for a
 * video upload target and an image upload target. At the same time, a background thread reads the
 * file's metadata and saves the thumbnail, which sets thumbUrl. A publish tap proceeds only once
 * uploadId and thumbUrl are both set. It then chains the image upload, the video upload and the
 * publish call, each started from the previous presenter callback. A non-cancellable dialog shows
 * image progress as 0–50% and video progress as 50–100%, and it closes through a 30-second timer
 * or setPublishState.
 */
package com.quick.gamebox.publish;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.quick.gamebox.publish.presenter.PublishPresenter;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.BitmapSaver;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.NetworkUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.zensavan.util.TimeFormat;
import com.zensavan.videoandsetting.provider.VideoInfoProvider;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.tencent.mmkv.MMKV;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class PublishActivity extends BaseActivity<PublishPresenter>
        implements View.OnClickListener, PublishPresenter.PublishView {
    private TextView publishButton;
    private RelativeLayout videoLayout;
    private EditText titleEditText;
    private String videoPath;
    private ImageView thumbImage, backButton;
    /**
     * thumbUrl is written by the background save in saveThumbnail, and uploadToken, publishKey,
     * uploadId and videoUrl come from the two presenter callbacks. A publish tap is refused until
     * uploadId and thumbUrl are both non-empty.
     */
    private String thumbUrl = "", videoUrl = "", uploadToken, publishKey = "", uploadId;
    /**
     * Parameters from onVideoUrlReady, sent with both the image upload and the video upload.
     */
    private Map<String, String> uploadParams = new HashMap<>();
    private TextView durationText;
    private Disposable progressDisposable;
    private boolean uploading = false;
    private int publishTimeout = 30;
    /**
     * Set from the metadata read, and passed to publishVideo in whole seconds.
     */
    private long videoDurationMs = 0;
    /**
     * Publish timeout subscription, disposed in setPublishState so that a finished publish is not
     * followed by a timeout toast.
     */
    private Disposable timeoutDisposable;
    private Dialog progressDialog;
    private TextView progressText;
    private int currentProgress = 0;

    /**
     * Launches the screen; the extra key here must match the one read in onCreate.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra("publsih_path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(new PublishPresenter(this));
        StatusBarUtils.setStatusBarStyle(this, false, R.color.color_1a1a1a);
        initViews();
        videoPath = getIntent().getStringExtra("publsih_path");
        Logger.logDebug(className, "oncreate videoPath is == " + videoPath);
        // Upload targets are requested before the metadata read finishes, so they can arrive while
        // the thumbnail is still being saved.
        requestUploadUrls();
        loadVideoInfo();
        publishTimeout = MMKV.defaultMMKV().getInt("KEY_VIDEO_PUBLISH_TIMEOUT", 5);
        EventReporter.getInstance().reportEvent("PUBLISH_VIDEO_SHOW");
    }

    /**
     * Asks the presenter for a video target using the file's extension and for an image target for
     * a jpg, and does nothing when no path was passed. onClick also calls it again while uploadId
     * is still empty.
     */
    private void requestUploadUrls() {
        if (!TextUtils.isEmpty(videoPath)) {
            String[] split = videoPath.split("\\.");
            // the extension is the part after the last dot, folders may contain dots too
            String last = split[split.length - 1];
            Logger.logDebug(className, "loadObsUrl video ext == " + last);
            String ext = "mp4";
            // For example, "/sdcard/clip.mov" gives "mov". A name with no dot, or one ending in a
            // dot (split drops trailing empty pieces), yields a single piece, so mp4 is kept.
            if (split.length > 1 && !TextUtils.isEmpty(last)) {
                ext = last;
            }
            getPresenter().requestVideoUploadUrl(ext);
            getPresenter().requestImageUploadUrl("jpg");
        }
    }

    private void loadVideoInfo() {
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast("视频损坏，请重试！");
        } else {
            // MediaMetadataRetriever decodes the file synchronously, so the read runs off the main
            // thread, and extractVideoInfo posts the result back.
            ThreadUtils.getInstance().runInBackground(() -> {
                extractVideoInfo();
            });
        }
    }

    private void extractVideoInfo() {
        Map<String, Object> videoProperties = readVideoMetadata(videoPath);
        // Views may only be touched on the main thread, hence the hop back.
        runOnUiThread(() -> {
            showVideoInfo(videoProperties);
        });
    }

    /**
     * Copes with a partial map from readVideoMetadata: a missing duration shows as 0, and a
     * missing frame shows the placeholder. In the placeholder case no thumbnail is saved and
     * thumbUrl stays empty, so every publish tap keeps being refused.
     */
    private void showVideoInfo(Map<String, Object> info) {
        Bitmap thumb = (Bitmap) info.get("thumb");
        long duration = 0;
        if (null != (info.get("durationMs"))) {
            duration = (long) info.get("durationMs");
            videoDurationMs = duration;
        }
        if (thumb != null) {
            thumbImage.setImageBitmap(thumb);
            saveThumbnail(thumb);
        } else {
            thumbImage.setImageResource(R.drawable.durec_local_video_placeholder);
        }
        durationText.setText(TimeFormat.formatDuration(duration));
    }

    /**
     * Writes the frame to storage on a background thread. The resulting path in thumbUrl is what
     * uploadVideo later sends as the image.
     */
    private void saveThumbnail(Bitmap bitmap) {
        ThreadUtils.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                thumbUrl = BitmapSaver.saveBitmap(PublishActivity.this, bitmap);
                Logger.logDebug(className, "saveBItmap finish and url is ==  " + thumbUrl);
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.publish_back);
        backButton.setOnClickListener(this);
        titleEditText = findViewById(R.id.publish_editText);
        thumbImage = findViewById(R.id.publish_thumb_image);
        durationText = findViewById(R.id.video_duration);
        videoLayout = findViewById(R.id.publish_video);
        videoLayout.setOnClickListener(this);
        publishButton = findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(this);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only warns at 200 characters or more; the text itself is not cut here.
                if (editable.toString().length() >= 200) {
                    ToastUtils.showToast("字数超过最大字数限制");
                }
            }
        });
    }

    /**
     * Returns "thumb" (first frame as a Bitmap) and "durationMs", plus "title" and "size" when
     * VideoInfoProvider knows the file. A RuntimeException, such as an unreadable file or a null
     * duration making parseInt throw, ends the read early and returns the keys already put.
     */
    private Map<String, Object> readVideoMetadata(String path) {
        Map<String, Object> output = new HashMap<>(2);
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            output.put("thumb", mmr.getFrameAtTime(0));
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Parsed as an int and widened, so the value boxes as a Long, which matches the (long)
            // cast in showVideoInfo.
            long d = Integer.parseInt(duration);
            output.put("durationMs", d);
            VideoInfo videoInfo = VideoInfoProvider.getVideoInfo(this, path);
            if (videoInfo != null) {
                output.put("title", videoInfo.getFileTitle());
                output.put("size", videoInfo.getFileSize());
            }
        } catch (RuntimeException error) {
        } finally {
            // release is guarded on its own so that a failure there cannot discard the map being
            // returned.
            try {
                mmr.release();
            } catch (RuntimeException | java.io.IOException error) {
            }
        }
        return output;
    }

    @Override
    public void onBackPressed() {
        // The back key and the back button both ask first. Only on confirm does it post a fresh
        // VideoModel on the default EventBus and close the screen.
        DialogUtils.getInstance().showQuitConfirmDialog(this, "确认放弃发布这段视频吗?", new DialogUtils.DialogListener() {
            @Override
            public void onConfirm() {
                EventReporter.getInstance().reportEvent("PUBLISH_KEEP_DIALOG_SURE_CLICK");
                VideoModel videoModel = new VideoModel();
                EventBus.getDefault().post(videoModel);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.publish_back:
                onBackPressed();
                break;
            case R.id.publish_btn:
                // All four checks return before any dialog or timer exists, so a rejected tap
                // leaves nothing to clean up.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.showToast("网络不给力，请重试");
                    return;
                }
                if (!MMKV.defaultMMKV().decodeBool("KEY_ISLOGINSUCEESS_CODE", false)) {
                    startActivity(new Intent(PublishActivity.this, LoginThirdActivity.class));
                    return;
                }
                if (TextUtils.isEmpty(titleEditText.getText().toString())) {
                    ToastUtils.showToast("标题不能为空，请输入标题");
                    return;
                }
                if (TextUtils.isEmpty(uploadId) || TextUtils.isEmpty(thumbUrl)) {
                    if (TextUtils.isEmpty(uploadId)) {
                        requestUploadUrls();
                    }
                    ToastUtils.showToast("视频准备中，请稍后重试");
                    return;
                }
                // The dialog is created first so that progress callbacks have a text view to
                // update; the chain then starts with the image upload.
                showProgressDialog();
                uploadVideo();
                // Fires once after 30 seconds on the main thread unless setPublishState disposes
                // it first. It is bound to DESTROY so that it cannot run after the activity is
                // gone.
                timeoutDisposable = io.reactivex.Observable.timer(30L, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .compose(bindUntilEvent(com.trello.rxlifecycle3.android.ActivityEvent.DESTROY))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Consumer<Long>) aLong -> {
                            onPublishTimeout(aLong);
                        });
                break;
            case R.id.publish_video:
                VideoPreviewActivity.start(PublishActivity.this, videoPath);
                break;
        }
    }

    /**
     * Only hides the dialog and tells the user; it resets no upload fields and makes no presenter
     * call.
     */
    private void onPublishTimeout(Long along) throws Exception {
        if (null != progressDialog) {
            progressDialog.dismiss();
            ToastUtils.showToast("网络请求超时，请重试");
        }
    }

    /**
     * First link of the upload chain: sends the saved thumbnail to uploadId with uploadParams, and
     * onImageUploaded continues with the video.
     */
    private void uploadVideo() {
        if (!TextUtils.isEmpty(uploadId)) {
            if (!TextUtils.isEmpty(thumbUrl)) {
                getPresenter().uploadVideoImage(uploadParams, uploadId, thumbUrl);
            }
        }
    }

    private void showProgressDialog() {
        EventReporter.getInstance().reportEvent("PUBLISH_PROGRESS_SHOW");
        // The dialog is shown before its window is styled, and its content view is then swapped
        // for the loading layout. Back and outside taps cannot cancel it, so setPublishState or
        // the timeout must close it.
        progressDialog = new AlertDialog.Builder(this).create();
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.height = ScreenUtils.dpToPx(80);
        progressDialog.getWindow().setAttributes(params);
        progressDialog.getWindow().getDecorView().setPadding(ScreenUtils.dpToPx(65), 0, ScreenUtils.dpToPx(65), 0);
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        progressDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_publish, null);
        ImageView iv = progressView.findViewById(R.id.loading_publish_iv);
        progressText = progressView.findViewById(R.id.tv_publish_progress);
        // The spinner turns 360 degrees each second at constant speed, repeating with no end
        // count.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(iv, "rotation", 0f, 360f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(ObjectAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.start();
        progressDialog.getWindow().setContentView(progressView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_publish;
    }

    /**
     * Called by the presenter with its failState or successState. Any state first cancels both
     * subscriptions and resets the progress. Failure then just closes the dialog, while success
     * shows 100%, closes it, reports and finishes; any other value only gets the reset.
     */
    @Override
    public void setPublishState(int state) {
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
        }
        if (progressDisposable != null) {
            progressDisposable.dispose();
        }
        uploading = false;
        currentProgress = 0;
        if (state == getPresenter().failState) {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        } else if (state == getPresenter().successState) {
            //发布成功
            updateProgressText(100);
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            EventReporter.getInstance().reportEvent("PUBLISH_SUCCESS");
            finish();
        }
    }

    private void updateProgressText(int currentProgress) {
        // progressText is only assigned inside showProgressDialog after progressDialog, so a
        // non-null progressText means the dialog exists.
        if (null != progressText && progressDialog.isShowing()) {
            String progress = currentProgress + "%";
            progressText.setText(progress);
        }
    }

    @Override
    public void onVideoUrlReady(String uploadUrl, Map<String, String> uploadParams, String publishKey) {
        this.uploadToken = uploadUrl;
        this.publishKey = publishKey;
        this.uploadParams = uploadParams;
    }

    @Override
    public void onImageUrlReady(String uploadUrl, Map<String, String> uploadParams, String imagePublishKey) {
        this.uploadId = uploadUrl;
        this.videoUrl = imagePublishKey;
    }

    @Override
    public void onImageUploaded(String id) {
        // Second link of the chain. An empty id stops it here, leaving the dialog for the timeout
        // to close.
        if (!TextUtils.isEmpty(id)) {
            getPresenter().uploadVideo(uploadParams, uploadToken, videoPath);
        }
    }

    @Override
    public void onVideoUploaded(String id) {
        // Last link: sends the title, publishKey, videoUrl and the duration truncated to seconds
        // (83,456 ms sends 83). It is skipped if either key is empty.
        if (!TextUtils.isEmpty(publishKey) && !TextUtils.isEmpty(videoUrl)) {
            getPresenter().publishVideo(titleEditText.getText().toString(), publishKey, videoUrl, videoDurationMs / 1000);
        }
    }

    @Override
    public void showImageUploadProgress(final long total, final long uploaded) {
        ThreadUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                // The image upload fills the first half of the bar: 3 of 10 bytes gives floor(0.3
                // × 50) = 15%. The work is posted to the main thread because it updates a view.
                int uploadImageProgress = (int) Math.floor(uploaded * 1.0 / total * 50.0);
                Logger.logDebug(className, "uploadImageProgress is == " + uploadImageProgress);
                currentProgress = uploadImageProgress;
                Logger.logDebug(className, "currentProgress is == " + currentProgress);
                updateProgressText(currentProgress);
            }
        });
    }

    /**
     * Last video half-percent seen, used to skip repeated callbacks that would change nothing on
     * screen.
     */
    int lastVideoPercent = 0;

    @Override
    public void showVideoUploadProgress(final long total, final long uploaded) {
        ThreadUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                // The video upload fills 50–100%: 7 of 10 bytes gives floor(35) = 35, shown as
                // 85%. The check against 100 keeps larger values off the dialog.
                int uploadVideoProgress = (int) Math.floor(uploaded * 1.0 / total * 50.0);
                if (lastVideoPercent == uploadVideoProgress) {
                    return;
                }
                Logger.logDebug(className, "uploadVideoProgress is == " + uploadVideoProgress);
                currentProgress = uploadVideoProgress + 50;
                lastVideoPercent = uploadVideoProgress;
                Logger.logDebug(className, "currentProgress is == " + currentProgress);
                if (currentProgress <= 100) {
                    updateProgressText(currentProgress);
                }
            }
        });
    }
}
