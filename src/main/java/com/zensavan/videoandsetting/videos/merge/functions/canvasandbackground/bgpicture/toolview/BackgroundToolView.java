/*
 * Panel that lets the user pick a background picture and blur level for one merge item and
 * previews the result live in the player. build must run first: it stores the player, the render
 * unit and the item, snapshots the item for change detection, and seeds the picture list and blur
 * bar from the item's current background. Picture picks rewrite the item's bgImageInfo and ask the
 * player to re-render through BackgroundRender, while blur moves go straight to the player.
 * Callers then query isAdjust, isApplyToAll and shouldSaveLocalBG, and saveLocalBGAndRunOnUI
 * writes local pictures off the main thread before running a callback on it.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.toolview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.R;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.picker.data.ImageInfo;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditConfig;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.CanvasAndBackgroundToolView;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.model.BgImageInfo;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.render.BackgroundRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeCanvasUtils;
import com.zensavan.videoandsetting.videos.merge.functions.trim.model.TrimInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.ToastUtil;
import com.zensavan.j.storage.RecordSpace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 说明：画面和背景的背景Tab
 *
 */
public class BackgroundToolView extends ConstraintLayout {
    private CheckBox mCheckBox;
    private SeekBar mBlurSeekBar;
    private PicturesShowView mBGShowView;
    private Context mContext;

    private CanvasAndBackgroundToolView mContainerView;
    /**
     * Unit the player renders from; each edit is pushed into it with updateItem before the player
     * is asked to redraw.
     */
    private MergeUnit mPlayerRenderMergeUnit;
    private MergeMediaPlayer mMediaPlayer;
    /**
     * Item being edited, changed in place; the listeners dereference it, so build must run before
     * any of them fires.
     */
    private MergeItem mSelectedItem;

    /**
     * Blur at build time, or 2 when the item had no background; isChangeBlurValue compares
     * mBlurValue against it.
     */
    private int mOriginBlurValue;
    /**
     * Latest bar position; selectBG copies it into each new background, so the chosen blur carries
     * over to the next picture.
     */
    private int mBlurValue;
    private PicturesShowView.PictureInfo mSelectedPictureInfo;
    /**
     * build时保存当前mergeItem的全部信息，用于判断是否做过调整
     */
    private MergeItem mOriginItem;

    private static final String TAG = "bckgndtlvw";

    public BackgroundToolView(Context context) {
        this(context, null);
    }

    public BackgroundToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so the layout is inflated and the listeners attached
     * however the view is created.
     */
    public BackgroundToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView(){
        View.inflate(mContext, R.layout.durec_merge_background_tool_layout, this);
        mCheckBox = findViewById(R.id.durec_merge_background_selectall_checkbox);
        mBlurSeekBar = findViewById(R.id.durec_merge_background_blur_seek_bar);
        mBGShowView = findViewById(R.id.durec_merge_background_picture_show_view);
        mBGShowView.setOnSelectedListener(mOnPictureSelectedListener);
        mBlurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RecorderLog.logInfo(TAG, "blur val = " + progress);
                // The value is kept even with no background so that a later pick uses it; only an
                // existing background gets the blur written and previewed.
                mBlurValue = progress;
                if(mSelectedItem.bgImageInfo != null) {
                    mSelectedItem.bgImageInfo.blur = progress;
                    notifyPlayerChangeBGBlur(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    private PicturesShowView.OnSelectedListener mOnPictureSelectedListener = new PicturesShowView.OnSelectedListener() {
        @Override
        public void onSelected(PicturesShowView view, PicturesShowView.PictureInfo pictureInfo) {
            // A null pick is ignored rather than treated as clearing; clearing arrives through
            // onUnSelected.
            if (pictureInfo == null) {
                return;
            }
            final Bitmap bitmap = getBitmap(pictureInfo);
            selectBG(bitmap, pictureInfo);
            // Runs after the item holds the new background; build re-arms the prompt flag and this
            // check clears it, so the warning is considered at most once per build.
            checkAspectRatioAndNotifyIfEqual(mSelectedItem, mPlayerRenderMergeUnit);
        }

        @Override
        public void onUnSelected(PicturesShowView view) {
            unSelectBG();
        }

        @Override
        public void onAddBtnClick() {

        }

        @Override
        public void onSelectPartConfirmClick() {

        }
    };

    public void setContainerView(CanvasAndBackgroundToolView view) {
        this.mContainerView = view;
    }

    /**
     * True only when the item changed since build and now holds one of the two local picture
     * types; any other type, or no background, returns false.
     */
    public boolean shouldSaveLocalBG(){
        // type 3: 本地图片, type 4: 临时图片
        return isAdjust() && mSelectedItem.bgImageInfo != null && (mSelectedItem.bgImageInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL_SELECT
            || mSelectedItem.bgImageInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL) ;
    }

    /**
     * The save runs on a worker thread, then the type becomes PICTURE_TYPE_LOCAL so that a later
     * save only refreshes the file time. If the save yields null, path becomes null while the type
     * still changes. run executes on the main thread and may be null. bgImageInfo must be
     * non-null, which shouldSaveLocalBG checks.
     */
    public void saveLocalBGAndRunOnUI(Runnable run) {
        ThreadHelper.execute(()->{
            mSelectedItem.bgImageInfo.path = saveBitmapOrUpdateLastModify(mSelectedItem.bgImageInfo);
            mSelectedItem.bgImageInfo.type = PicturesShowView.PICTURE_TYPE_LOCAL;

            ThreadHelper.runOnMain(()->{
                if( run!=null ) {
                    run.run();
                }
            });
        });
    }

    /**
     * build ticks the box every time, so applying to all items is the default unless the user
     * unticks it.
     */
    public boolean isApplyToAll(){
        return mCheckBox.isChecked();
    }

    public BgImageInfo getBackgroundInfo() {
        // Returns the item's live object, so changes the caller makes alter the item.
        return mSelectedItem.bgImageInfo;
    }

    public boolean isChangeBlurValue(){
        // Only the start and end values matter: moving the bar away and back counts as unchanged.
        return mOriginBlurValue != mBlurValue;
    }

    /**
     * A picture that is already a local file only gets its timestamp refreshed, while a freshly
     * picked one is written as a new JPEG. A null info or any other type yields null.
     */
    private String saveBitmapOrUpdateLastModify(BgImageInfo bgImageInfo) {
        if( bgImageInfo!=null) {
            if( bgImageInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL ) {
                return updateLastModify(bgImageInfo);
            }
            else if(bgImageInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL_SELECT ) {
                return saveBitmap(bgImageInfo.bitmap);
            }
        }
        return null;
    }

    private String saveBitmap(Bitmap bitmap){
        if( bitmap!=null && !bitmap.isRecycled() ) {
            // The name is the current time in the yyyyMMdd_HHmmss pattern, so saves within the
            // same second get the same name.
            String name = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date(System.currentTimeMillis()));
            String path = RecordSpace.BackgroundPictureSpace.getPath();
            // With no storage directory nothing is written and null is returned.
            if( path == null ) return null;
            path += File.separator + name + ".jpg";
            BitmapUtils.saveBitmap(new File(path), bitmap);
            return path;
        }
        return null;
    }

    /**
     * @return 背景图片的路径；文件无法更新修改时间时删除并重新保存bitmap
     */
    private String updateLastModify(BgImageInfo bgImageInfo){
        try {
            File file = new File(bgImageInfo.path);
            if (!file.setLastModified(System.currentTimeMillis())) {
                FileUtils.deleteFile(file);
                return saveBitmap(bgImageInfo.bitmap);
            } else {
                return bgImageInfo.path;
            }
        }catch (IllegalArgumentException iae){
            return bgImageInfo.path;
        }
    }

    public boolean isAdjust(){
        // True when the live item no longer equals the copy taken in build.
        return !EqualsUtil.objectEquals(mOriginItem, mSelectedItem);
    }

    /**
     * A new BgImageInfo is made on each pick, taking the bar's current blur rather than the
     * previous background's blur.
     */
    private void selectBG(Bitmap bitmap, PicturesShowView.PictureInfo pictureInfo) {
        pictureInfo.bitmap = bitmap;
        mSelectedPictureInfo = pictureInfo;

        BgImageInfo bgImageInfo = new BgImageInfo();
        bgImageInfo.bitmap = bitmap;
        bgImageInfo.path = pictureInfo.path;
        bgImageInfo.resId = pictureInfo.resId;
        bgImageInfo.type = pictureInfo.type;
        bgImageInfo.blur = mBlurValue;

        mSelectedItem.bgImageInfo = bgImageInfo;

        // The render unit is updated before the player is notified, so BackgroundRender, which
        // looks the item up by uniqueId, finds the new info.
        mPlayerRenderMergeUnit.updateItem(mSelectedItem);

        notifyPlayerToRenderBG();
    }

    /**
     * A null bgImageInfo makes BackgroundRender clear the background bitmap; mBlurValue is kept
     * for the next pick.
     */
    private void unSelectBG(){
        mSelectedPictureInfo = null;
        mSelectedItem.bgImageInfo = null;

        mPlayerRenderMergeUnit.updateItem(mSelectedItem);

        notifyPlayerToRenderBG();
    }

    private void notifyPlayerToRenderBG(){
        // With no player from build, the edit still lands in the item and the unit but nothing is
        // redrawn.
        if( mMediaPlayer != null ) {
            mMediaPlayer.notifyRenderItem(mSelectedItem.getUniqueId(), BackgroundRender.NAME);
        }
    }

    private void notifyPlayerChangeBGBlur(int blur) {
        if( mMediaPlayer != null ) {
            mMediaPlayer.setBackgroundBlur(blur);
        }
    }

    /**
     * Recommended pictures come from drawable resources, local files are decoded from their path,
     * and freshly picked pictures already carry a bitmap; any other type yields null.
     */
    private Bitmap getBitmap(PicturesShowView.PictureInfo pictureInfo) {
        if (pictureInfo == null) return null;
        Bitmap bitmap;
        if (pictureInfo.type == PicturesShowView.PICTURE_TYPE_RECOMMENDED) {
            Drawable drawable = getResources().getDrawable(pictureInfo.resId);
            // The resource must be a BitmapDrawable, or this cast throws.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (pictureInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL) {
            bitmap = BitmapUtils.loadBitmap(pictureInfo.path);
        } else if(pictureInfo.type == PicturesShowView.PICTURE_TYPE_LOCAL_SELECT) {
            bitmap = pictureInfo.bitmap;
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    public void build(MergeMediaPlayer player, MergeUnit renderMergeUnit, MergeItem selectedItem){
        this.mMediaPlayer = player;
        this.mPlayerRenderMergeUnit = renderMergeUnit;
        this.mSelectedItem = selectedItem;
        // The snapshot is taken before any edit, and isAdjust compares the live item against it.
        mOriginItem = this.mSelectedItem.copy();
        if (mSelectedItem.bgImageInfo == null) {
            mSelectedPictureInfo = null;
            mOriginBlurValue = 2;
        } else {
            // A PictureInfo is rebuilt from the stored background so the picture list receives the
            // item's current choice.
            mSelectedPictureInfo = new PicturesShowView.PictureInfo();
            mSelectedPictureInfo.type = mSelectedItem.bgImageInfo.type;
            mSelectedPictureInfo.resId = mSelectedItem.bgImageInfo.resId;
            mSelectedPictureInfo.path = mSelectedItem.bgImageInfo.path;
            mSelectedPictureInfo.bitmap = mSelectedItem.bgImageInfo.bitmap;
            mOriginBlurValue = mSelectedItem.bgImageInfo.blur;
        }
        // The picture list gets the item's path and the time of its first kept frame.
        mBGShowView.setVideoInfo(mSelectedItem.path, getFirstFrameTime(mSelectedItem), mSelectedPictureInfo);
        mCheckBox.setChecked(true);

        mBlurSeekBar.setProgress(mOriginBlurValue);
        // The starting blur is sent to the player directly, because the bar listener previews only
        // when the item has a background.
        notifyPlayerChangeBGBlur(mOriginBlurValue);

        // Re-arms the one-time aspect-ratio warning for this editing session.
        VideoEditConfig.getInstance(mContext).setShowBGAspectSameAsCanvasPrompt(true);
    }

    /**
     * Normally returns the trim start. In remove-middle mode it returns 0, unless startTime is 0
     * or less, in which case it returns endTime. For example, remove-middle (0, 3000) gives 3000,
     * and (2000, 5000) gives 0. Non-video items and missing trim info give 0, and negative results
     * clamp to 0.
     */
    private long getFirstFrameTime(MergeItem mergeItem){
        long startTime = 0;
        if (mergeItem != null && mergeItem.isVideo()) {
            TrimInfo trimInfo = mergeItem.trimInfo;
            if (trimInfo != null) {
                if( trimInfo.trimMode != MergeItem.TRIM_MODE_RM_MID ){
                    startTime = trimInfo.startTime;
                }else if( trimInfo.startTime <= 0 ){
                    startTime = trimInfo.endTime;
                }
            }
            startTime = Math.max(0, startTime);
        }
        return startTime;
    }

    /**
     * Does nothing unless both arguments are non-null and the prompt flag is set. It then clears
     * the flag whether or not a toast was shown.
     */
    private void checkAspectRatioAndNotifyIfEqual(MergeItem mergeItem, MergeUnit mergeUnit) {
        if( mergeItem!=null && mergeUnit!=null ) {
            boolean showTip = VideoEditConfig.getInstance(mContext).isShowBGAspectSameAsCanvasPrompt();
            if (showTip) {
                Size mcsize = MergeCanvasUtils.decideItemSize(mergeItem, null);
                Size ucsize = MergeCanvasUtils.getCanvasSize(mergeUnit, null);
                // The width/height ratios must differ by under 0.02: a 1080x1920 item (0.5625) on
                // a 1080x1900 canvas (0.5684) differs by 0.0059, so the toast shows.
                boolean equal = Math.abs(mcsize.getWidth() * 1.0f / mcsize.getHeight() - ucsize.getWidth() * 1.0f / ucsize.getHeight()) < 0.02f;
                if (equal) {
                    ToastUtil.showLongToast(R.string.durec_video_and_canvas_similar_proportions_warnning);
                }
                VideoEditConfig.getInstance(mContext).setShowBGAspectSameAsCanvasPrompt(false);
            }
        }
    }

    public void onActivityResult(int requestCode, Intent data){
        // Only request code 1000 is handled; for it, data must be non-null, and the selection is
        // read from the SELECTED_MEDIAS extra.
        if( requestCode == 1000 ){
            ArrayList<ImageInfo> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (images != null && images.size() > 0) {
                ImageInfo image = images.get(0);
                // 选中图片的路径目前未被使用
                image.getPath();
            }
        }
    }
}
