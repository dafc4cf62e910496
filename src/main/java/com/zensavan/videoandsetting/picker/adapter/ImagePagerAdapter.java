/*
 * Supplies ViewPager pages for a list of image paths and picks the page kind from the file suffix.
 * JPG/PNG pages get a zoomable tiled view that a background task fills in, GIF pages get a frame
 * holding a zoomable image and a centred play button, and anything else gets an empty ImageView.
 * Each page object is its own view, and getItemPosition makes every page rebuild on
 * notifyDataSetChanged. GIF playback state sits in one shared slot: the position and views of the
 * most recently played GIF are kept so updateView can stop it and show its still frame again, and
 * destroyItem drops them when that page goes away. Taps on image pages go to the listener set with
 * setOnClickListener.
 */
package com.zensavan.videoandsetting.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.DefaultOnImageEventListener;
import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.FileUtils;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.picker.widget.ZoomMatrixImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    /**
     * Image paths in page order. The constructor replaces this with the caller's list, so that
     * list is shared, not copied.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * The position treated as selected when a GIF page is built; a GIF built at this position
     * starts playing at once.
     */
    private int mCurrentSelectedPos;
    private View.OnClickListener mClickListener;

    //记录 已经被点击播放的gif图片,在页面选中时播放，当选中的页数不为gif时需要重置
    private int mLatestPlayGifPos = 0;

    /**
     * Views of the most recently played GIF page (play button and image). markNeedUpadateView sets
     * both together and destroyItem clears both together.
     */
    private ImageView mGifPlayMarkView;
    private ImageView mGifMarkView;

    public ImagePagerAdapter(List<String> p) {
        this.paths = p;
    }
    /**
     * Only affects pages instantiated after the call, including pages rebuilt after
     * notifyDataSetChanged.
     */
    public void setCurrentSelectedPosition(int pos) {
        this.mCurrentSelectedPos = pos;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }

    /**
     * Builds a JPG/PNG page. The view is returned at once and stays blank until the background
     * task has read the image bounds, decoded a downsampled preview and posted the view setup to
     * the main thread.
     */
    private Object instantiateJPGView(@NonNull ViewGroup container, final String path)
    {
        // Paths starting with "http" are parsed as URIs and everything else is treated as a local
        // file, but the sizes below are always read with BitmapFactory.decodeFile on the raw path.
        final Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
        final Context context = container.getContext();
        SubsamplingScaleImageView img = (SubsamplingScaleImageView)LayoutInflater.from(context).inflate(R.layout.__picker_picker_item_pager, container, false);

        final SubsamplingScaleImageView subsamplingScaleImageView = img;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Each of the three size helpers runs its own bounds-only decode of the file, and
                // all of this stays off the main thread.
                final float imgScaleSize = calculateScaleSize(context, path);
                float[] outsize = calculateOutSize(context, path);
                // Two gates: the fit-to-screen size and the raw bounds must both be positive
                // before anything is loaded. If either check fails, the page stays blank.
                if(outsize[0] > 0 && outsize[1] > 0) {
                    ImageSource imgSource = ImageSource.uri(uri);
                    int[] imgSize = calculateImgSize(path);
                    if (imgSize[0] > 0 && imgSize[1] > 0) {
                        // When a preview is passed to setImage, the view needs the full source's
                        // dimensions, so they are set here first.
                        imgSource.dimensions(imgSize[0], imgSize[1]);
                        BitmapFactory.Options opts;
                        {
                            opts = new BitmapFactory.Options();
                            // The sample size is derived from the full image size and the
                            // screen size, and the preview is decoded with it.
                            opts.inSampleSize = BitmapUtils.calculateInSampleSize(new Size(imgSize[0], imgSize[1]),
                                    DeviceInfo.getScreenWidth(context),
                                    DeviceInfo.getScreenHeight(context));
                        }

                        // Returns null if the file can't be decoded; then nothing is posted and
                        // the page stays blank.
                        final Bitmap previewBitmap = BitmapFactory.decodeFile(path, opts);
                        if (previewBitmap != null) {
                            final ImageSource i = imgSource;
                            {
                                // View setup has to run on the main thread, so the results are
                                // posted back there.
                                ThreadHelper.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(subsamplingScaleImageView != null) {
                                            // Only images narrower than the screen get custom zoom
                                            // limits. For example, screen width 1080 and image
                                            // width 540 give 2.0, so zoom runs from 1 to 2. A
                                            // 2160-wide image gives 0.5 and keeps the view's
                                            // default limits.
                                            if (imgScaleSize > 1) {
                                                subsamplingScaleImageView.setMinimumScaleType(3);
                                                subsamplingScaleImageView.setMinScale(1);
                                                subsamplingScaleImageView.setMaxScale(imgScaleSize);
                                            }
                                            int imgRotation = FileUtils.getImageRotation(path);
                                            subsamplingScaleImageView.setOrientation(imgRotation);
                                            // Double-tap zooms to the screen-width ratio, which
                                            // makes the image fill the screen width.
                                            subsamplingScaleImageView.setDoubleTapZoomScale(imgScaleSize);
                                            subsamplingScaleImageView.setImage(i, ImageSource.bitmap(previewBitmap));
                                            // Once the image has loaded, the view animates to the
                                            // same ratio, centred on source point (0,0).
                                            if (imgScaleSize != 0) {
                                                subsamplingScaleImageView.setOnImageEventListener(
                                                        new DefaultOnImageEventListener() {
                                                            @Override
                                                            public void onImageLoaded() {
                                                                subsamplingScaleImageView.animateScaleAndCenter(imgScaleSize, new PointF(0, 0)).start();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // The click listener is attached right away, so taps work before the image loads.
        // mClickListener is read at tap time, so a later setOnClickListener still applies.
        subsamplingScaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onClick(view);
                }
            }
        });

        return subsamplingScaleImageView;
    }

    /**
     * Builds a GIF page: a full-size FrameLayout whose child 0 is the zoomable image and child 1
     * the centred play button. destroyItem relies on that child order.
     */
    private Object instantiateGIFView(@NonNull ViewGroup container, final String path, final int position) {
        final Context context = container.getContext();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout rootView = new FrameLayout(context);
        rootView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams gifImgParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        final ZoomMatrixImageView gifImageView = new ZoomMatrixImageView(context);
        gifImgParam.gravity = Gravity.CENTER;
        gifImageView.setZoomType(ZoomMatrixImageView.ZoomType.FIT_CENTER);

        rootView.addView(gifImageView, gifImgParam);

        final ImageView ivPlay = new ImageView(context);
        ivPlay.setImageResource(R.drawable.durec_media_controller_play_selector);
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping play makes this page the tracked GIF, replacing any earlier one, before
                // playback starts.
                mLatestPlayGifPos = position;
                markNeedUpadateView(gifImageView, ivPlay);
                ivPlay.setVisibility(View.GONE);
                playGifImage(context, gifImageView, path);
            }
        });

        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        playParams.gravity = Gravity.CENTER;

        rootView.addView(ivPlay, playParams);

        // Autoplays when this path's first index in paths equals the selected position and the
        // lowercase path holds ".gif" after its first character. With duplicate paths, the first
        // occurrence decides. Otherwise the still frame is shown with the play button.
        if(paths.indexOf(path) == mCurrentSelectedPos && path.toLowerCase().lastIndexOf(".gif") > 0) {
            mLatestPlayGifPos = mCurrentSelectedPos;
            markNeedUpadateView(gifImageView, ivPlay);
            ivPlay.setVisibility(View.GONE);
            playGifImage(context, gifImageView, path);
        } else {
            Drawable defaultDrawable = getDrawableFromGif(context, path);
            gifImageView.setImageDrawable(defaultDrawable);
            ivPlay.setVisibility(View.VISIBLE);
        }

        gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onClick(view);
                }
            }
        });

        return rootView;
    }

    private void playGifImage(Context context, ImageView gifImageView, String path) {
        // The decoded still frame serves as the placeholder, so the page keeps showing that frame
        // while Glide loads the animation.
        Drawable defaultDrawable = getDrawableFromGif(context, path);
        playGifWithPlaceHolder(context, path, defaultDrawable, gifImageView);
    }

    private void playGifWithPlaceHolder(final Context context, final String path, final Drawable placeHolder, final ImageView gifImageView) {
        // Posted to the main thread because Glide's into() must run there. A context that fails
        // checkContextValidForGlide aborts the load.
        ThreadHelper.runOnMain(new Runnable() {
            @Override
            public void run() {
                if(!checkContextValidForGlide(context)) {
                    return;
                }

                // Falls back to a resource placeholder when no still frame is given. DATA caching
                // stores the source GIF bytes on disk.
                if(placeHolder != null) {
                    GlideUtils.with(context)
                            .asGif()
                            .load(path)
                            .placeholder(placeHolder)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                            .into(gifImageView);
                } else {
                    GlideUtils.with(context)
                            .asGif()
                            .load(path)
                            .placeholder(R.drawable.durec_picker_image_placeholder)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                            .into(gifImageView);
                }
            }
        });
    }

    /**
     * Returns false for a null context or for an Activity that is finishing or destroyed; any
     * other context counts as usable.
     */
    private boolean checkContextValidForGlide(Context context) {
        if(context == null) {
            return false;
        }

        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            if(activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes the file into a static bitmap (a single frame for a GIF) and sets its density to the
     * display's dpi so it is scaled for this screen.
     */
    private Drawable getDrawableFromGif(Context ctx, String path) {
        BitmapDrawable drawable = new BitmapDrawable(path);
        drawable.setTargetDensity(ctx.getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    /**
     * The returned object is the page view itself, added to the container here; isViewFromObject
     * compares against it.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Object img;
        final String path = paths.get(position);

        String suffix = getSuffix(path).toLowerCase();
        // The suffix matches when it is found in the literal at an index above 0. For example,
        // "a.JPG" gives suffix "jpg", and ".jpg".lastIndexOf("jpg") is 1, so the JPG page is
        // built.
        if(".jpg".lastIndexOf(suffix) > 0 ||
                ".png".lastIndexOf(suffix) > 0) {
            img = instantiateJPGView(container, path);
        } else if (".gif".lastIndexOf(suffix) > 0) {
            img = instantiateGIFView(container, path, position);
        }
        else {
            // Any other suffix still gets a view, so each position in paths produces a page.
            img = new ImageView(container.getContext());
        }

        container.addView((View)img);
        return img;
    }

    /**
     * Returns the text after the last '.', lowercased. A path with no '.' yields the whole path,
     * because lastIndexOf gives -1 and the substring starts at 0. If substring throws
     * IndexOutOfBoundsException, the result is the empty string.
     */
    private String getSuffix(String path) {
        String suffix = "";
        try {
            String name = path;
            suffix = name.substring(name.lastIndexOf(".") + 1, name.length());
        } catch (IndexOutOfBoundsException e) {
        }
        return suffix.toLowerCase();
    }

    /**
     * Returns screen width divided by image width, which serves as max and double-tap zoom, or 0
     * when either bound is 0. Both orientation branches use the width ratio.
     */
    private float calculateScaleSize(Context context, String absPath) {
        int[] imgSize = calculateImgSize(absPath);
        float scaleSize = 0;
        if(imgSize[0] != 0 && imgSize[1] != 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            if (displayMetrics.widthPixels >= displayMetrics.heightPixels) {
                scaleSize = (float) displayMetrics.widthPixels / imgSize[0];
            } else {
                scaleSize = (float) displayMetrics.widthPixels / imgSize[0];
            }
        }

        return scaleSize;
    }

    /**
     * Returns the image size scaled to fit the screen with its aspect ratio kept. For example,
     * 4000x3000 on a 1080x1920 screen takes min(0.27, 0.64) and gives 1080x810. If either bound is
     * 0, the result is {0, 0}.
     */
    private float[] calculateOutSize(Context context , String absPath) {
        int[] imgSize = calculateImgSize(absPath);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        float scaleSize[] = new float[2];
        if(imgSize[0] != 0 && imgSize[1] != 0) {
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float scale = Math.min((float) screenWidth / (float) imgSize[0], (float) screenHeight / (float) imgSize[1]);
            scaleSize[0] = imgSize[0] * scale;
            scaleSize[1] = imgSize[1] * scale;
        }else {
            scaleSize[0] = 0;
            scaleSize[1] = 0;
        }
        return scaleSize;
    }

    /**
     * Returns {width, height} from a bounds-only decode, so no pixel memory is allocated.
     */
    private int[] calculateImgSize(String absPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absPath, options);  // 此时返回bm为空
        int[] imgSize = new int[2];
        imgSize[0] = options.outWidth;
        imgSize[1] = options.outHeight;
        return imgSize;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page and cancels its Glide request. For GIF pages the request sits on child
        // 0 of the frame, not on the frame itself.
        View view = (View) object;
        container.removeView(view);

        Glide.with(container.getContext()).clear(view instanceof FrameLayout ? ((FrameLayout) view).getChildAt(0) : view);

        // When the tracked GIF page is destroyed, its view references are dropped so updateView
        // won't touch a detached view; the position itself is kept.
        if (position == mLatestPlayGifPos) {
            mGifMarkView = null;
            mGifPlayMarkView = null;
        }
    }

    /**
     * Only one GIF page is tracked, and each call replaces the previous pair.
     */
    private void markNeedUpadateView(ImageView gifImageView, ImageView ivPlay) {
        this.mGifMarkView = gifImageView;
        this.mGifPlayMarkView = ivPlay;
    }

    public void updateView(Context context) {
        // Acts only while the tracked GIF is playing, which is when its play button is hidden. It
        // clears the Glide request, shows the play button again and restores the still frame of
        // paths[mLatestPlayGifPos].
        if(mGifMarkView != null && mGifPlayMarkView != null && mGifPlayMarkView.getVisibility() == View.GONE) {
            Glide.with(context).clear(mGifMarkView);
            // With the selected position reset, pages rebuilt later don't autoplay until
            // setCurrentSelectedPosition is called again.
            mCurrentSelectedPos = -1;
            mGifPlayMarkView.setVisibility(View.VISIBLE);
            mGifMarkView.setImageDrawable(getDrawableFromGif(mGifMarkView.getContext(), paths.get(mLatestPlayGifPos)));
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so changes to paths or to the selected position show up.
        return POSITION_NONE;
    }
}
