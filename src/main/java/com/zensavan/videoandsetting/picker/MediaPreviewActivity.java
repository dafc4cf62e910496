/*
 * Shows a full-screen, swipeable preview of images. Depending on the mode extra, it either offers
 * share, delete, edit and info actions, or lets the user pick images up to a limit. onCreate reads
 * the path list stored by MediaPreview. On a worker thread it checks whether the Intent instead
 * carries a single image URI, and back on the main thread it builds the toolbar, the option bar
 * and an ImagePreviewFragment pager. The pager's callbacks drive the rest: taps slide the bars in
 * or out, and page changes update the current path, the visible actions and the selection badge.
 * In select mode finish returns the chosen paths, and onDestroy drops the stored list once the
 * activity is really finishing.
 */
package com.zensavan.videoandsetting.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.RecorderLauncher;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.MegabyteFormat;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.Size;
import com.zensavan.util.UriUtils;
import com.zensavan.util.VideoActions;
import com.zensavan.scene.share.ShareDialog;
import com.zensavan.videoandsetting.picker.adapter.MediaPreviewDataStorage;
import com.zensavan.videoandsetting.picker.fragment.ImagePreviewFragment;
import com.zensavan.videoandsetting.view.ImageDeleteDialog;
import com.zensavan.view.CustomDialog;
import com.zensavan.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaPreviewActivity extends BaseActivity {

    public static final String PREVIEW_MODE = "mode";

    /**
     * Toolbar height in pixels, set in onCreate; hidden bars are slid this far off screen.
     */
    private static float mTranslationY;

    private static final int ANIMATOR_DURATION = 300;

    private ImagePreviewFragment pagerFragment;
    private Toolbar mToolbar;
    private View mToolbarLayout;
    private LinearLayout mOptionLayout;
    private TextView title;
    private TextView mSelectedView;

    private String mFrom;
    private int mMode;
    /**
     * The selection in the order it was made; a path's index plus one is the number its badge
     * shows.
     */
    private ArrayList<String> mSelectedPaths;
    private int mSelectedMaxCount;
    /**
     * Path of the page the pager last reported; the select toggle adds or removes this path.
     */
    private String mCurPath;

    @Override
    protected void onStart() {
        super.onStart();
        // Marks a preview as on screen while the activity is started; onStop clears it again.
        RecordFlags.isPreviewing = true;
        hideFloatWindowIfNeed();
    }

    /**
     * Dismisses floating windows 2 and 126 while the preview is visible, and window 8 too unless
     * RecordFlags.keepFloatWindow is set.
     */
    private void hideFloatWindowIfNeed() {
        GlobalFloatWindowManager.dismiss(2);
        if (!RecordFlags.keepFloatWindow) {
            GlobalFloatWindowManager.dismiss(8);
        }
        GlobalFloatWindowManager.dismiss(126);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RecordFlags.isPreviewing = false;
        // Window 126, dismissed in onStart, is shown again only when
        // RecorderLauncher.isAllNeeded() returns false.
        if (!RecorderLauncher.isAllNeeded()) {
            showFloatWindowIfNeed();
        }
    }

    private void showFloatWindowIfNeed() {
        Bundle args = new Bundle();
        args.putBoolean("open_menu", false);
        args.putString("brush_type", "drag");
        GlobalFloatWindowManager.show(this, 126, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the status bar for the preview; the flag is added before the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // An absent or empty key leaves data empty, so the activity closes unless the Intent
        // carries an image URI.
        final String path_key = getIntent().getStringExtra(MediaPreview.EXTRA_PREVIEW_PATH_LIST_KEY);
        final ArrayList<String> data = new ArrayList<>();
        if (!TextUtils.isEmpty(path_key)) {
            ArrayList<String> pathlist = MediaPreviewDataStorage.getPreviewDataList(path_key);
            if (pathlist != null) {
                data.addAll(pathlist);
                // The stored list is kept until the activity finishes, so a recreated activity can
                // read it again; this activity keeps its own copy in data.
            }
        }
        mTranslationY = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
        setContentView(R.layout.durec_picture_preview);
        final int currentItem = getIntent().getIntExtra(MediaPreview.EXTRA_CURRENT_ITEM, 0);

        // The URI lookup runs on a worker thread, and the view setup is posted back to the main
        // thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = getImagePathListFromFileBrowser();
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is built for an activity that is already closing or destroyed.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A path resolved from the Intent's URI wins over the stored list; e.g.
                        // opening one image from a file browser shows only that image, and no list
                        // and no URI closes the preview.
                        List<String> imgpaths = paths == null ? data : paths;
                        if (imgpaths == null || imgpaths.isEmpty()) {
                            finish();
                            return;
                        }

                        // Selection extras are read only in select mode, so in normal mode
                        // mSelectedPaths stays null and adjustSelectedView returns early.
                        if (mMode == MediaPreview.MODE_SELECT) {
                            mSelectedPaths = getIntent().getStringArrayListExtra(MediaPreview.EXTRA_SELECTED_MODE_PATHS);
                            mSelectedMaxCount = getIntent().getIntExtra(MediaPreview.EXTRA_SELECTED_MAX_COUNT, 0);
                        }
                        initView(imgpaths, currentItem);
                    }
                });
            }
        });

        mFrom = getIntent().getStringExtra(MediaPreview.EXTRA_FROM);
        // Because PREVIEW_MODE and MediaPreview.EXTRA_MODE share the same value, the builder's
        // setPreviewMode is read here; without the extra the preview runs in MODE_NORMAL, which
        // decides the controls initView builds.
        mMode = getIntent().getIntExtra(MediaPreviewActivity.PREVIEW_MODE, MediaPreview.MODE_NORMAL);
    }

    private void initView(final List<String> imgpaths, int currentItem) {
        setupToolbar();
        setupOptionLayout();
        // The pager is created only once; a later call keeps the existing fragment and its
        // listeners.
        if (pagerFragment == null) {
            pagerFragment = ImagePreviewFragment.newInstance(imgpaths, currentItem);
            pagerFragment.setOnScreenTapListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toogleOptionLayout();
                }
            });

            pagerFragment.setOnImageSelectedListener(new ImagePreviewFragment.OnImageSelectedListener() {
                @Override
                public void onImageSelected(int position) {
                    // Keeps mCurPath, the action buttons and the selection badge in step with the
                    // page now shown.
                    mCurPath = imgpaths.get(position);
                    onImageSelectedImpl(mCurPath);
                    adjustSelectedView(mCurPath);
                }
            });

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, pagerFragment)
                    .commitAllowingStateLoss();
            // Runs the commit at once, so the fragment is attached before this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * The extension test ignores case and a match at index 0 does not count: "/dir/a.GIF" hides
     * edit, while a path that is just ".gif" keeps all three buttons.
     */
    private void onImageSelectedImpl(String path) {
        // GIFs cannot be edited, so only the edit option is hidden for them
        if (!TextUtils.isEmpty(path) && path.toLowerCase().lastIndexOf(".gif") > 0) {
            adjustOptionLayout(View.VISIBLE, View.VISIBLE, View.GONE);
        } else {
            adjustOptionLayout(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        }
    }

    /**
     * Returns a one-element list when the Intent has a MIME type containing "image" and a data URI
     * that UriUtils resolves to a path, and null otherwise, which makes onCreate fall back to the
     * stored list.
     */
    private List<String> getImagePathListFromFileBrowser() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            if (!TextUtils.isEmpty(type) && type.contains("image")) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = UriUtils.getPathFromUri(this, uri);
                    if (path != null) {
                        List<String> list = new ArrayList<String>();
                        list.add(path);
                        return list;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dropping the saved fragment state keeps the fragment manager from restoring the old
        // pager on recreation; initView builds a new one with fresh listeners instead.
        if (outState != null) outState.remove("android:support:fragments");
    }

    private void setupToolbar() {
        mToolbarLayout = findViewById(R.id.durec_preview_toolbar);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);

        title = (TextView) mToolbar.findViewById(R.id.__picker_title);

        mToolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Normal mode gets the info button; select mode gets the numbered selection badge instead.
        if (mMode == MediaPreview.MODE_NORMAL) {
            View mInfoView = mToolbar.findViewById(R.id.__picker_info);
            mInfoView.setVisibility(View.VISIBLE);
            mInfoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showInfoDialog(getCurrentPath());
                }
            });
        } else if (mMode == MediaPreview.MODE_SELECT) {
            mSelectedView = (TextView) mToolbar.findViewById(R.id.__picker_selected);
            mSelectedView.setVisibility(View.VISIBLE);
            mSelectedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The badge's selected state mirrors whether mCurPath is in mSelectedPaths, as
                    // adjustSelectedView sets it on each page change.
                    boolean unselect = mSelectedView.isSelected();
                    if (unselect) {
                        setSelectedViewState(false, -1);
                    } else {
                        // With a max of 3 and three paths chosen, 3 + 1 > 3, so a toast appears
                        // and nothing changes; with two chosen, the badge shows 3 and the path is
                        // appended as the third entry. A max of 0, the default when the extra is
                        // missing, blocks every selection.
                        if (mSelectedPaths.size() + 1 > mSelectedMaxCount) {
                            ToastUtil.showLongToast(getString(R.string.__picker_over_max_count_tips, mSelectedMaxCount));
                            return;
                        }
                        setSelectedViewState(true, mSelectedPaths.size());
                    }
                    if (unselect) {
                        // Removing shifts later entries down by one, so their numbers drop when
                        // their pages are shown again.
                        mSelectedPaths.remove(mCurPath);
                    } else {
                        mSelectedPaths.add(mCurPath);
                    }
                }
            });
        }
    }

    /**
     * Shows the path's 1-based place in the selection, or a blank, unselected badge when it is not
     * chosen; e.g. the second path chosen shows 2.
     */
    private void adjustSelectedView(String path) {
        if (mMode != MediaPreview.MODE_SELECT || mSelectedPaths == null || mSelectedView == null) {
            return;
        }
        int number = -1;
        boolean selected = false;
        for (String s : mSelectedPaths) {
            if (TextUtils.equals(s, path)) {
                number = mSelectedPaths.indexOf(path);
                selected = true;
                break;
            }
        }
        setSelectedViewState(selected, number);
    }

    private void setSelectedViewState(boolean selected, int number) {
        if (mSelectedView == null) {
            return;
        }
        if (selected){
            mSelectedView.setText(String.valueOf(number + 1));
        } else {
            mSelectedView.setText("");
        }
        mSelectedView.setSelected(selected);
    }


    private void showInfoDialog(String imgPath) {
        // getCurrentPath returns "" for an empty pager, and that, like a file that no longer
        // exists, ends here with an error toast.
        if (imgPath == null || !new File(imgPath).exists()) {
            ToastUtil.showLongToast(this, R.string.durec_image_info_error);
            return;
        }
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.durec_image_info);

        TextView tv = new TextView(this);
        tv.setTextSize(13);
        tv.setText(createInfoText(imgPath));
        tv.setGravity(Gravity.LEFT);
        builder.setView(tv);

        builder.setCancelable(true);
        builder.setShowCloseButton(true);
        builder.createAndShow();
    }

    /**
     * Lists location, resolution and size in that order, since LinkedHashMap keeps insertion
     * order. Each entry is followed by a blank line, and the final two newlines are trimmed,
     * giving e.g. "<location label>: /a.png", a blank line, "<resolution label>: 1080x1920", a
     * blank line, then the size in formatted megabytes with "M" appended.
     */
    private String createInfoText(String path) {
        StringBuilder sb = new StringBuilder();
        Size size = BitmapUtils.getImageSize(path);

        File imgFile = new File(path);
        String imgSizeText = MegabyteFormat.formatMegabytes(imgFile.length()) + "M";
        Map<String, String> infoKvList = new LinkedHashMap<String, String>();

        infoKvList.put(getString(R.string.durec_common_location), path);
        infoKvList.put(getString(R.string.durec_common_resolution), size.getWidth() + "x" + size.getHeight());
        infoKvList.put(getString(R.string.durec_common_size), imgSizeText);
        Set<String> keys = infoKvList.keySet();
        for (String key : keys) {
            sb.append(key);
            sb.append(": ");
            sb.append(infoKvList.get(key));
            sb.append("\n");
            sb.append("\n");
        }
        if (sb.length() > 2) {
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        return sb.toString();
    }

    /**
     * mOptionLayout is looked up only in normal mode; adjustOptionLayout, hide and show check the
     * mode before touching it.
     */
    private void setupOptionLayout() {
        if (mMode == MediaPreview.MODE_NORMAL) {
            mOptionLayout = findViewById(R.id.durec_option_layout);
            mOptionLayout.setVisibility(View.VISIBLE);
            mOptionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(mShareClickListener);
            mOptionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(mDeleteClickListener);
            mOptionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(mEditClickListener);
        }
    }

    private void adjustOptionLayout(int shareVisibility, int deleteVisibility, int editVisibility) {
        if (mMode == MediaPreview.MODE_NORMAL) {
            mOptionLayout.findViewById(R.id.durec_picture_share).setVisibility(shareVisibility);
            mOptionLayout.findViewById(R.id.durec_picture_delete).setVisibility(deleteVisibility);
            mOptionLayout.findViewById(R.id.durec_picture_edit).setVisibility(editVisibility);
        }
    }

    private View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = getCurrentPath();
            // This check matches only a lower-case ".gif" after index 0; a match goes through
            // shareLongImage, anything else, e.g. "a.GIF", through shareImage.
            boolean isShareGif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            if (isShareGif) {
                VideoActions.shareLongImage(MediaPreviewActivity.this, path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShareClick(String pkg, String activity, String label) {
                        String extensions = "preview_" + pkg + (TextUtils.isEmpty(activity) ? "" : ("_" + activity));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                VideoActions.shareImage(MediaPreviewActivity.this, path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShareClick(String pkg, String activity, String label) {
                        String extensions = "preview_" + pkg + (TextUtils.isEmpty(activity) ? "" : ("_" + activity));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    };

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = getCurrentPath();
            boolean isGif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            VideoActions.deleteImage(MediaPreviewActivity.this,
                    getCurrentPath(), new ImageDeleteDialog.OnDeleteListener() {
                        // Runs after the file is deleted. A closing activity is left alone. If the
                        // pager held one image or fewer, the preview closes, since the pager would
                        // otherwise be empty. Otherwise the current entry is removed by index from
                        // the list the fragment returns, and notifyDataSetChanged makes the pager
                        // redraw from the shorter list.
                        @Override
                        public void onSuccess() {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            // Deleted, refresh
                            if (pagerFragment.getImagePaths().size() <= 1) {
                                finish();
                            } else {
                                pagerFragment.getImagePaths().remove(pagerFragment.getCurrentItem());
                                pagerFragment.getViewPager().getAdapter().notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFail() {
                        }
                    });
        }
    };

    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit only closes the preview.
            MediaPreviewActivity.this.finish();
        }
    };

    /**
     * Returns "" rather than null when the pager has no paths; callers treat that as no image.
     */
    private String getCurrentPath() {
        int currentItem = pagerFragment.getCurrentItem();
        if (pagerFragment.getImagePaths() != null && pagerFragment.getImagePaths().size() > 0) {
            return pagerFragment.getImagePaths().get(currentItem);
        }
        return "";
    }

    public void updateActionBarTitle() {
        String path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
            try {
                // Takes the text between the last "/" and the last "."; e.g.
                // "/sdcard/shots/pic.png" gives "pic". A path with no dot, or whose last dot sits
                // in a folder name, puts the end index before the start, the substring throws, and
                // the title stays as it was.
                String name = path.substring(path.lastIndexOf("/") + 1,
                        path.lastIndexOf("."));
                title.setText(name);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The toolbar's visibility decides the direction, and in normal mode the option bar always
     * moves with it.
     */
    public void toogleOptionLayout() {
        if (mToolbarLayout.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Slides the toolbar up and the option bar down by mTranslationY over 300 ms together, and
     * sets them GONE only when the slide ends, so they stay visible while moving.
     */
    private void hide() {
        AnimatorSet set = new AnimatorSet();
        Animator animator = getAnimator(mToolbarLayout, 0, -mTranslationY);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mToolbarLayout.setVisibility(View.GONE);
            }
        });

        if (mMode == MediaPreview.MODE_NORMAL) {
            Animator animator2 = getAnimator(mOptionLayout, 0, mTranslationY);
            animator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mOptionLayout.setVisibility(View.GONE);
                }
            });
            set.playTogether(animator, animator2);
        } else {
            set.playTogether(animator);
        }
        set.start();
    }

    /**
     * Reverse of hide: the views become VISIBLE as the slide starts, so they are seen moving in
     * from off screen to an offset of 0.
     */
    private void show() {
        AnimatorSet set = new AnimatorSet();
        Animator animator = getAnimator(mToolbarLayout, -mTranslationY, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mToolbarLayout.setVisibility(View.VISIBLE);
            }
        });
        if (mMode == MediaPreview.MODE_NORMAL) {
            Animator animator2 = getAnimator(mOptionLayout, mTranslationY, 0);
            animator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mOptionLayout.setVisibility(View.VISIBLE);
                }
            });
            set.playTogether(animator, animator2);
        } else {
            set.playTogether(animator);
        }
        set.start();
    }

    private ObjectAnimator getAnimator(View target, float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, start, end);
        animator.setDuration(ANIMATOR_DURATION);
        return animator;
    }

    @Override
    public void finish() {
        // Setting the result here means any call to finish in select mode, such as the toolbar
        // back button, returns RESULT_OK with the current selection under KEY_SELECTED_PATH_LIST,
        // even when nothing changed.
        if (mMode == MediaPreview.MODE_SELECT && mSelectedPaths != null) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(MediaPreview.KEY_SELECTED_PATH_LIST, mSelectedPaths);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (pagerFragment != null) {
            // Drops the tap listener, which refers back to this activity.
            pagerFragment.setOnScreenTapListener(null);
        }
        String pathKey = getIntent().getStringExtra(MediaPreview.EXTRA_PREVIEW_PATH_LIST_KEY);
        // isFinishing is false when the activity is destroyed only to be recreated, which is how
        // the stored list outlives a recreation.
        if (isFinishing() && !TextUtils.isEmpty(pathKey)) {
            MediaPreviewDataStorage.clearPreviewDataList(pathKey);
        }
        super.onDestroy();
    }

    @Override
    public String getActivityAlias() {
        return "图片预览页面";
    }

}
