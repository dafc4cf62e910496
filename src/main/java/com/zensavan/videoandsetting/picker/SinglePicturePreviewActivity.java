/*
 * Shows one image handed over by an external view intent: a zoomable tiled view for still images,
 * or a Glide-driven ImageView for GIFs. onCreate checks the intent, then on a worker thread reads
 * the real MIME type from the image header before picking a presenter. initData then resolves the
 * URI to a file path if it can. A path enables the title, share and delete actions; otherwise a
 * screen-sized sampled bitmap is shown with those actions hidden. The presenter owns the toolbar
 * and option bar, slides them in and out on tap, and builds the info dialog from whichever source
 * was attached.
 */
package com.zensavan.videoandsetting.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.DefaultOnImageEventListener;
import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.FileUtils;
import com.zensavan.util.MegabyteFormat;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.Size;
import com.zensavan.util.UriUtils;
import com.zensavan.util.VideoActions;
import com.zensavan.videoandsetting.view.ImageDeleteDialog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SinglePicturePreviewActivity extends BaseActivity {
    private static final String TAG = "SinglePicturePreview";
    /**
     * Set from the intent data in onCreate and read again by the worker threads in onCreate and
     * initData.
     */
    private Uri mExternalUri;
    /**
     * Starts as the intent type; replaced by the type decoded from the file header when that
     * decode reports one.
     */
    private String mMimeType;
    private ViewPresenter mViewPresenter;
    private boolean mIsGif;

    /**
     * The fullscreen flag is added before super.onCreate and setContentView, so the window is
     * configured before any content is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_single_picture_preview);

        if (getIntent() == null) {
            finish();
            return;
        }

        mMimeType = getIntent().getType();
        RecorderLog.logInfo(TAG, "type:" + mMimeType);
        // Only a case-sensitive substring test, so any type containing "image" passes this check.
        // The real type is checked again from the file header below.
        if(TextUtils.isEmpty(mMimeType) || !mMimeType.contains("image")) {
            finish();
            return;
        }

        mExternalUri = getIntent().getData();
        if(mExternalUri == null) {
            finish();
            return;
        }

        // Opening and decoding the descriptor is I/O, so it runs off the main thread. Every
        // failure path, including a null resolver, posts finish back to the main thread.
        ThreadHelper.execute(() -> {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            if(resolver == null) {
                ThreadHelper.runOnMain(this::finish);
                return;
            }

            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(mExternalUri, "r")) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // If the header can't be decoded the type comes back empty and the intent type
                // stays, so a mislabeled GIF is still detected when its header says so.
                String type = getRelImageMimeType(fd);
                if (!TextUtils.isEmpty(type)) {
                    mMimeType = type;
                }

                // The presenter must exist before initData runs, because initData's main-thread
                // callbacks call into mViewPresenter. Posting both in one runnable keeps that
                // order.
                ThreadHelper.runOnMain(() -> {
                    initViewPresenter();
                    initData();
                });
            } catch (Exception e) {
                ThreadHelper.runOnMain(this::finish);
            }
        });
    }

    private void initData() {
        ThreadHelper.execute(() -> {
            // A null path means the URI has no file behind it, so the image is decoded straight
            // from a descriptor instead.
            String path = UriUtils.getPathFromUri(this, mExternalUri);
            if(path == null) {
                ContentResolver resolver = getApplicationContext().getContentResolver();
                if(resolver == null) {
                    ThreadHelper.runOnMain(this::finish);
                    return;
                }

                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(mExternalUri, "r")) {
                    int width = DeviceInfo.getScreenWidth(this);
                    int height = DeviceInfo.getScreenHeight(this);
                    // The sampled decode is bounded by screen area. For example, 1080 by 2340
                    // gives 2,527,200 pixels as the target.
                    int reqPixels = width * height;
                    FileDescriptor fd = pfd.getFileDescriptor();
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(fd, reqPixels);

                    ThreadHelper.runOnMain(() -> {
                        // With no file path, share and delete are hidden because both act on
                        // mPath, which stays null in this branch.
                        mViewPresenter.updateOptionLayout(false);
                        mViewPresenter.attachImage(bitmap);
                    });
                } catch (Exception e) {
                    ThreadHelper.runOnMain(this::finish);
                }
            } else {
                ThreadHelper.runOnMain(() -> {
                    // The title and option bar are set before attaching, and attachImage stores
                    // mPath, which the share, delete and info actions read later.
                    mViewPresenter.updateTitleView(path);
                    mViewPresenter.updateOptionLayout(true);
                    mViewPresenter.attachImage(path);
                });
            }
        });
    }

    // Decodes only the image bounds to read the real MIME type.
    private String getRelImageMimeType(FileDescriptor fd) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, opts);
        // The value stays null when the decoder does not recognise the data; onCreate then keeps
        // the intent type.
        return opts.outMimeType;
    }

    private void initViewPresenter() {
        // This uses the possibly corrected MIME type, so this choice depends on onCreate having
        // read the header first.
        mIsGif = mMimeType.contains("gif");
        RecorderLog.logInfo(TAG, "is gif:" + mIsGif);

        if(mIsGif) {
            mViewPresenter = new GifViewPresenter(getWindow().getDecorView(), (ImageView) findViewById(R.id.durec_preview_image_gif));
        } else {
            mViewPresenter = new ImageViewPresenter(getWindow().getDecorView(), (SubsamplingScaleImageView) findViewById(R.id.durec_preview_image_jpg));
        }
        // onLayout must run before updateOptionLayout or updateTitleView, because it looks up the
        // option layout, title view and toolbar those methods use.
        mViewPresenter.onLayout();
        mViewPresenter.showPreview();
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

    /**
     * Base for both preview modes. It holds the toolbar and option-bar state and the attached
     * source. mPath is set by the path overload of attachImage and mBitmap by the bitmap overload;
     * the info button uses mBitmap when set, else mPath.
     */
    private abstract class ViewPresenter<T extends View> {
        private final int ANIMATOR_DURATION = 300;
        private View mToolbarLayout;
        /**
         * Distance in pixels that the toolbar slides up and the option bar slides down when
         * hidden; equal to the toolbar height dimension.
         */
        private float mTranslationY;
        protected ConstraintLayout mOptionLayout;
        private TextView mTitleView;
        private Toolbar mToolbar;
        protected View mContentView;
        protected T mPreviewView;
        protected String mPath;
        protected Bitmap mBitmap;

        public ViewPresenter(View contentView, T previewView) {
            this.mContentView = contentView;
            this.mPreviewView = previewView;
        }

        public void attachImage(String path) {
            this.mPath = path;
            initImage(mPath);
        }

        public void attachImage(Bitmap bitmap) {
            this.mBitmap = bitmap;
            initImage(mBitmap);
        }

        public abstract View.OnClickListener getShareClickListener();
        public abstract View.OnClickListener getDelClickListener();
        public abstract View.OnClickListener getEditClickListener();
        protected abstract void initImage(String path);
        protected abstract void initImage(Bitmap bitmap);

        public void onLayout() {
            // Read here rather than in the constructor because it needs the activity's resources,
            // and both hide and show use it as their offset.
            mTranslationY = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
            initToolbar();
            initOptionLayout();

            // Any tap on the image itself toggles both bars.
            mPreviewView.setOnClickListener(v -> toogleOptionLayout());
        }


        private void initToolbar() {
            mToolbarLayout = mContentView.findViewById(R.id.durec_preview_toolbar);
            mToolbar = (Toolbar) mContentView.findViewById(R.id.toolbar);
            mToolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);

            mTitleView = mToolbar.findViewById(R.id.__picker_title);

            View back = mToolbar.findViewById(R.id.__picker_back);
            back.setOnClickListener(v -> finish());

            View info = mToolbar.findViewById(R.id.__picker_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(v -> {
                // A bitmap is always shown; without one, a missing or deleted file yields a toast
                // instead of a dialog.
                if(mBitmap == null) {
                    if(mPath == null || !new File(mPath).exists()) {
                        ToastUtil.showLongToast(mContentView.getContext(), R.string.durec_image_info_error);
                        return;
                    }
                }

                if(mBitmap != null) {
                    showPictureInfoDialog(createInfoText(new PictureInfoByBitmap(mBitmap)));
                } else {
                    showPictureInfoDialog(createInfoText(new PictureInfoByPath(mPath)));
                }
            });
        }

        private String createInfoText(PictureInfo info) {
            StringBuilder sb = new StringBuilder();
            Size imageWH = info.getPictureWH();
            String imageSize = info.getPictureSize();
            // Insertion order fixes the row order: location first (only when a path exists), then
            // resolution, then size.
            Map<String, String> infoMap = new LinkedHashMap<>();
            if(!TextUtils.isEmpty(info.getPath())) {
                infoMap.put(getString(R.string.durec_common_location), info.getPath());
            }
            infoMap.put(getString(R.string.durec_common_resolution), imageWH.getWidth() + "x" + imageWH.getHeight());
            infoMap.put(getString(R.string.durec_common_size), imageSize);

            Set<String> keys = infoMap.keySet();
            for(String key: keys) {
                // Each row ends with two newlines, so rows are separated by a blank line.
                sb.append(key).append(": ").append(infoMap.get(key)).append("\n").append("\n");
            }

            // Drop the trailing blank line.
            if(sb.length() > 2) {
                // Removes the last two newline characters. For example, "A: 1\n\nB: 2\n\n" becomes
                // "A: 1\n\nB: 2".
                sb.replace(sb.length() - 2, sb.length(), "");
            }
            return sb.toString();
        }

        private void showPictureInfoDialog(String info) {
            CustomDialog.Builder builder = new CustomDialog.Builder(mContentView.getContext());
            builder.setTitle(R.string.durec_image_info);

            // The info text is shown in a plain TextView inside the dialog, left-aligned at 13 sp.
            TextView tv = new TextView(mContentView.getContext());
            tv.setTextSize(13);
            tv.setText(info);
            tv.setGravity(Gravity.LEFT);
            builder.setView(tv);
            builder.setCancelable(true);
            builder.setShowCloseButton(true);

            builder.createAndShow();
        }

        private void initOptionLayout() {
            mOptionLayout = (ConstraintLayout) findViewById(R.id.durec_option_layout);
            // The listeners come from the subclass. Their lambdas read mPath only when clicked, so
            // wiring them before any image is attached still sees the later path.
            mOptionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(getShareClickListener());
            mOptionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(getDelClickListener());
            mOptionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(getEditClickListener());
        }

        public void updateOptionLayout(boolean isSingle) {
            mOptionLayout.setVisibility(View.VISIBLE);
            mOptionLayout.findViewById(R.id.durec_picture_share).setVisibility(isSingle? View.VISIBLE: View.GONE);
            mOptionLayout.findViewById(R.id.durec_picture_delete).setVisibility(isSingle? View.VISIBLE: View.GONE);
            // Edit is hidden in both modes; only share and delete depend on isSingle.
            mOptionLayout.findViewById(R.id.durec_picture_edit).setVisibility(View.GONE);
        }

        private void toogleOptionLayout() {
            // Toolbar visibility alone decides the direction; the option bar is assumed to be in
            // step because hide and show always animate the two together.
            int visibility = mToolbarLayout.getVisibility();
            if(visibility == View.VISIBLE) {
                hide();
            } else {
                show();
            }
        }

        /**
         * Both bars slide out in opposite directions. Visibility becomes GONE only when the
         * animation ends, so they stay visible while sliding.
         */
        private void hide() {
            AnimatorSet set = new AnimatorSet();

            Animator toolbarAnimator = getAnimator(mToolbarLayout, 0, -mTranslationY);
            toolbarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mToolbarLayout.setVisibility(View.GONE);
                }
            });

            Animator optionAnimator = getAnimator(mOptionLayout, 0, mTranslationY);
            optionAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mOptionLayout.setVisibility(View.GONE);
                }
            });

            set.playTogether(toolbarAnimator, optionAnimator);
            set.start();
        }

        /**
         * Every bar animation uses the same property, TRANSLATION_Y, and the 300 ms duration.
         */
        private ObjectAnimator getAnimator(View target, float from, float to) {
            ObjectAnimator toolBarAnim = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, from, to);
            toolBarAnim.setDuration(ANIMATOR_DURATION);
            return toolBarAnim;
        }

        /**
         * The reverse of hide: the bars become visible at animation start, so they are drawn while
         * sliding back to zero offset.
         */
        private void show() {
            AnimatorSet set = new AnimatorSet();

            Animator toolbarAnimator = getAnimator(mToolbarLayout, -mTranslationY, 0);
            toolbarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mToolbarLayout.setVisibility(View.VISIBLE);
                }
            });

            Animator optionAnimator = getAnimator(mOptionLayout, mTranslationY, 0);
            optionAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mOptionLayout.setVisibility(View.VISIBLE);
                }
            });

            set.playTogether(toolbarAnimator, optionAnimator);
            set.start();
        }

        public void updateTitleView(String path) {
            if(TextUtils.isEmpty(path)) {
                return;
            }

            try {
                // Takes the text between the last slash and the last dot. For example,
                // "/sdcard/Pictures/shot.png" gives "shot". With no dot, or a dot only in a folder
                // name such as "/a.b/c", the end index falls before the start, and the exception
                // is caught with the title left unchanged.
                String title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                mTitleView.setText(title);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        public void showPreview() {
            mPreviewView.setVisibility(View.VISIBLE);
        }

        public void hidePreview() {
            mPreviewView.setVisibility(View.GONE);
        }
    }

    /**
     * Still-image presenter built on the subsampling view. A file path gets a full-resolution
     * tiled source plus a sampled preview and width-fit zoom; a bitmap is shown as is.
     */
    class ImageViewPresenter extends ViewPresenter<SubsamplingScaleImageView> {
        public ImageViewPresenter(View contentView, SubsamplingScaleImageView imageView) {
            super(contentView, imageView);
        }

        @Override
        public void initImage(String path) {
            Uri uri;
            // Paths beginning with "http" are treated as URIs as given; any other value is wrapped
            // as a file URI.
            if(path.startsWith("http")) {
                uri = Uri.parse(path);
            } else {
                uri = Uri.fromFile(new File(path));
            }

            ThreadHelper.execute(() -> {
                Context context = mContentView.getContext();
                // Both size helpers decode only the image bounds, from the same path, which is
                // also read again just below.
                float maxScale = calculateScaleSize(context, path);
                float[] outWH = calculateOutSize(context, path);
                // A zero bound means the file couldn't be read as an image, so nothing is shown.
                if (outWH[0] <= 0 || outWH[1] <= 0) {
                    return;
                }

                ImageSource imageSource = ImageSource.uri(uri);
                int[] imageWH = calculateImgSize(path);
                if (imageWH[0] > 0 && imageWH[1] > 0) {
                    // Giving the full dimensions up front lets the view lay out the full-size
                    // image while showing the sampled preview.
                    imageSource.dimensions(imageWH[0], imageWH[1]);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is derived from the full image size and the screen size.
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(new Size(imageWH[0], imageWH[1]), DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context));

                    // This bitmap is only the low-resolution preview; tiles at full resolution
                    // come from imageSource.
                    Bitmap bmp = BitmapFactory.decodeFile(path, options);
                    if (bmp != null) {
                        showImage(path, maxScale, bmp, imageSource);
                    }
                }
            });
        }

        private void showImage(String path, float maxScale, Bitmap bmp, ImageSource imageSource) {
            ThreadHelper.runOnMain(() -> {
                if (mPreviewView != null) {
                    // A scale above 1 means the image is narrower than the screen. The allowed
                    // zoom then runs from 1 up to that scale, so width-fit can be reached by
                    // zooming in.
                    if (maxScale > 1) {
                        mPreviewView.setMinimumScaleType(3);
                        mPreviewView.setMinScale(1.0f);
                        mPreviewView.setMaxScale(maxScale);
                    }

                    // The rotation read from the file is applied to the view.
                    int orientation = FileUtils.getImageRotation(path);
                    mPreviewView.setOrientation(orientation);
                    // Double-tap zooms to the same width-fit scale.
                    mPreviewView.setDoubleTapZoomScale(maxScale);
                    // Full image source with the sampled bitmap as preview.
                    mPreviewView.setImage(imageSource, ImageSource.bitmap(bmp));

                    if(maxScale != 0) {
                        mPreviewView.setOnImageEventListener(new DefaultOnImageEventListener() {
                            @Override
                            public void onImageLoaded() {
                                // Once loaded, the view animates to width-fit, anchored at the
                                // image's top-left corner.
                                mPreviewView.animateScaleAndCenter(maxScale, new PointF(0, 0)).start();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void initImage(Bitmap bitmap) {
            // A null bitmap leaves the view empty. No zoom limits are set in this mode.
            if(bitmap == null) {
                return;
            }

            mPreviewView.setImage(ImageSource.bitmap(bitmap));
        }

        // Scale that fits the image width to the screen width.
        private float calculateScaleSize(Context context, String path) {
            int[] imgWidthAndHeight = calculateImgSize(path);
            if(imgWidthAndHeight[0] == 0 || imgWidthAndHeight[1] == 0) {
                return 0;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            // The ratio is screen width to image width. For example, a 4000-pixel-wide image on a
            // 1080-pixel screen gives 0.27, and a 540-pixel-wide image gives 2.0.
            return metrics.widthPixels / (float) imgWidthAndHeight[0];
        }

        // Image size scaled to fit inside the screen.
        private float[] calculateOutSize(Context context, String path) {
            int[] imgWidthAndHeight = calculateImgSize(path);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            if(imgWidthAndHeight[0] == 0 || imgWidthAndHeight[1] == 0) {
                return new float[] {0, 0};
            }

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            float widthRatio = screenWidth / (float) imgWidthAndHeight[0];
            float heightRatio = screenHeight / (float) imgWidthAndHeight[1];
            // The smaller ratio makes both sides fit. For a 4000 by 3000 image on a 1080 by 2340
            // screen, the ratios are 0.27 and about 0.78, so the result is 1080 by 810.
            float ratio = Math.min(widthRatio, heightRatio);

            return new float[] {imgWidthAndHeight[0] * ratio, imgWidthAndHeight[1] * ratio};
        }

        private int[] calculateImgSize(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the header is read and no pixel memory is
            // allocated.
            BitmapFactory.decodeFile(path, options);

            return new int[] {options.outWidth, options.outHeight};
        }

        @Override
        public View.OnClickListener getShareClickListener() {
            return v -> {
                // Shares the file at mPath; the share action is only shown when a path exists.
                VideoActions.shareImage(SinglePicturePreviewActivity.this, mPath, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShareClick(String item, String platform, String via) {
                        String itemValue = "preview_" + item + (TextUtils.isEmpty(platform)? "": ("_" + platform));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            };
        }

        @Override
        public View.OnClickListener getDelClickListener() {
            return v -> {
                VideoActions.deleteImage(SinglePicturePreviewActivity.this, mPath, new ImageDeleteDialog.OnDeleteListener() {
                    @Override
                    public void onSuccess() {
                        // The activity closes after a successful delete, unless it is already
                        // closing or destroyed. A failed delete leaves the screen as it is.
                        if(!isFinishing() && !isDestroyed()) {
                            SinglePicturePreviewActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
            };
        }

        @Override
        public View.OnClickListener getEditClickListener() {
            return v -> {
                // Edit simply closes the preview; the button is hidden by updateOptionLayout in
                // any case.
                finish();
            };
        }
    }

    /**
     * GIF presenter: a plain ImageView animated by Glide. It has no zoom and uses the same toolbar
     * and option-bar behaviour as the base.
     */
    class GifViewPresenter extends ViewPresenter<ImageView> {
        public GifViewPresenter(View contentView, ImageView gifView) {
            super(contentView, gifView);
        }

        @Override
        public void initImage(String path) {
            if(mContentView.getContext() == null) {
                return;
            }

            // Glide rejects a load started for a destroyed activity, so a finishing or destroyed
            // activity skips the load.
            if(mContentView.getContext() instanceof Activity) {
                Activity activity = (Activity) mContentView.getContext();
                if(activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }

            // Shows a placeholder until decoded. The DATA disk cache keeps the original source
            // bytes rather than transformed frames.
            GlideUtils.with(mContentView.getContext())
                    .asGif()
                    .load(path)
                    .placeholder(R.drawable.durec_picker_image_placeholder)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .into(mPreviewView);
        }

        @Override
        public void initImage(Bitmap bitmap) {
            // A decoded bitmap is shown as a still frame, without animation.
            mPreviewView.setImageBitmap(bitmap);
        }

        @Override
        public View.OnClickListener getShareClickListener() {
            return v -> {
                // GIFs go through shareLongImage instead of shareImage.
                VideoActions.shareLongImage(SinglePicturePreviewActivity.this, mPath, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShareClick(String item, String platform, String via) {
                        String itemValue = "preview_" + item + (TextUtils.isEmpty(platform)? "": ("_" + platform));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            };
        }

        @Override
        public View.OnClickListener getDelClickListener() {
            return v -> {
                VideoActions.deleteImage(SinglePicturePreviewActivity.this, mPath, new ImageDeleteDialog.OnDeleteListener() {
                    @Override
                    public void onSuccess() {
                        if(!isFinishing() && !isDestroyed()) {
                            SinglePicturePreviewActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
            };
        }

        @Override
        public View.OnClickListener getEditClickListener() {
            return v -> {
                finish();
            };
        }
    }

    /**
     * Source for the info dialog. The path variant reads header size and file length from disk;
     * the bitmap variant reports the decoded bitmap's own size.
     */
    private abstract class PictureInfo<T> {
        T picture;

        public PictureInfo(T picture) {
            this.picture = picture;
        }

        abstract Size getPictureWH();
        abstract String getPictureSize();
        abstract String getPath();
    }

    private class PictureInfoByPath extends PictureInfo<String> {
        public PictureInfoByPath(String picture) {
            super(picture);
        }

        @Override
        public Size getPictureWH() {
            // The size comes from the image file, not from any decoded copy.
            return BitmapUtils.getImageSize(picture);
        }

        @Override
        public String getPictureSize() {
            // This is the on-disk length, so a missing file reports a length of zero.
            long length = new File(picture).length();
            return MegabyteFormat.formatMegabytes(length) + "M";
        }

        @Override
        String getPath() {
            return picture;
        }
    }

    private class PictureInfoByBitmap extends PictureInfo<Bitmap> {
        public PictureInfoByBitmap(Bitmap picture) {
            super(picture);
        }

        @Override
        Size getPictureWH() {
            // These are the sampled bitmap's dimensions, which can be smaller than the source
            // image.
            return new Size(picture.getWidth(), picture.getHeight());
        }

        @Override
        String getPictureSize() {
            // This is the in-memory pixel size, not a file size. For example, 1080 by 1920 at four
            // bytes per pixel is 8,294,400 bytes.
            long byteCount = picture.getByteCount();
            return MegabyteFormat.formatMegabytes(byteCount) + "M";
        }

        @Override
        String getPath() {
            // With no path, createInfoText omits the location row.
            return null;
        }
    }
}
