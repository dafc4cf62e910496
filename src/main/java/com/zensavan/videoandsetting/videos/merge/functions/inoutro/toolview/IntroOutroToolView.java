/*
 * A tool panel that lets the user add, replace or remove an intro and an outro for a merged video,
 * each taken from a template list or from a local picture. build keeps the parent MergeUnit as the
 * original and edits a copy of it. Each pick made in the two picture views inserts the intro at
 * index 0 or appends the outro at the end, reloads the media player with the changed copy and
 * recomputes the total progress length. On close the copy is compared with the original: a changed
 * copy prompts a save dialog, while confirming hands the copy to the callback and dismisses. build
 * must run before any page change, selection or preview, and setCallback must come before build or
 * the delete listener is never attached.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.toolview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zensavan.R;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.picker.data.ImageInfo;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.TemplateInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.view.LpRecorderViewPager;
import com.zensavan.videoandsetting.view.LpTabLayout;
import com.zensavan.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted through IToolView, so the editor drives it through build, back presses, activity results
 * and preview hooks.
 */
public class IntroOutroToolView extends ConstraintLayout implements
        IToolView {

    private static final String TAG = "ntrtrtlvw";
    /**
     * Pager page indexes; the adapter and the page listener treat page 0 as intro and every other
     * position as outro.
     */
    private static final int POSITION_INTRO = 0;
    private static final int POSITION_OUTRO = 1;

    private Context mContext;

    private IntroOutroPictureShowView mIntroView;
    private IntroOutroPictureShowView mOutroView;

    /**
     * Display-area size taken from the player in build; it decides the orientation and sizes the
     * crop dialog for local pictures.
     */
    private Size mContainerSize;

    /**
     * Template lists handed to the two picture views and searched by exact name when a template
     * key comes back from a view.
     */
    private List<TemplateInfo> mIntroTemplateInfoList = new ArrayList<>();
    private List<TemplateInfo> mOutroTemplateInfoList = new ArrayList<>();

    private MergeMediaPlayer mMediaPlayer;
    private IIntroOutroToolCallback mCallback;
    private PreviewHelper mPreviewHelper;

    /**
     * References to the intro and outro items inside the working copy, null when absent; build and
     * calculateMaxProgress refresh them from the item list.
     */
    private MergeItem mIntroItem;
    private MergeItem mOutroItem;

    /**
     * mMergeUnit is the editable copy made in build, and mOriMergeUnit is the parent it was copied
     * from, used only for comparison.
     */
    private MergeUnit mMergeUnit;
    private MergeUnit mOriMergeUnit;

    /**
     * Sum of the translated durations of every item in the working copy; the outro page uses it to
     * find where the outro starts.
     */
    private long mMaxProgress;

    /**
     * Stays vertical until initDirection finds the container wider than it is tall.
     */
    private boolean isVertical = true;

    private LpTabLayout mTabLayout;
    private LpRecorderViewPager mViewPager;

    public IntroOutroToolView(Context context) {
        this(context, null);
    }

    public IntroOutroToolView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public IntroOutroToolView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
        // Views are inflated and wired here, before any player exists, so listeners that touch
        // mMediaPlayer must not fire before build.
        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.durec_merge_intro_outro_tool_layout, this);
        findViewById(R.id.merge_inoutro_close).setOnClickListener(v -> onCloseClicked());
        // The confirm button reports the current selection first, then confirms, which may also
        // dismiss the panel.
        findViewById(R.id.merge_inoutro_confirm).setOnClickListener(v -> {
            reportConfirmSave();
            onConfirmClicked();
        });
        mIntroView = new IntroOutroPictureShowView(mContext);
        mIntroView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIntroView.setMode(IntroOutroPictureShowView.MODE_TEMPLATE_INTRO);
        // Request code 1001 tags picker results for the intro view and 1002 for the outro view,
        // which onActivityResult matches.
        mIntroView.setRequestCode(1001);
        mIntroView.setOnSelectedListener(mIntroShowViewListener);
        mOutroView = new IntroOutroPictureShowView(mContext);
        mOutroView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOutroView.setMode(IntroOutroPictureShowView.MODE_TEMPLATE_OUTRO);
        mOutroView.setRequestCode(1002);
        mOutroView.setOnSelectedListener(mOutroShowViewListener);
        mViewPager = findViewById(R.id.merge_inoutro_view_pager);
        // Swiping is turned off, so only the tabs switch between the intro and outro pages.
        mViewPager.setScrollable(false);
        mViewPager.setAdapter(new PicturePagerAdapter());
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mTabLayout = (LpTabLayout) findViewById(R.id.merge_inoutro_tab_layout);
        // setupWithViewPager builds one tab per adapter page, giving exactly two tabs; their
        // titles are then set by hand because the adapter supplies none.
        mTabLayout.setupWithViewPager(mViewPager);
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(R.string.durec_edit_intro);
        }
        tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(R.string.durec_edit_outro);
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Opening the intro page rewinds the preview to the start of the timeline.
            if (position == POSITION_INTRO) {
                mMediaPlayer.seekTo(0);
            } else {
                // With no outro this falls back to the end of the timeline.
                long seek = mMaxProgress;
                MergeItem outroItem = getOutroItem(mMergeUnit);
                if (outroItem != null) {
                    // seek to just past the start of the outro
                    seek = mMaxProgress - MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, outroItem);
                }
                // The extra 1 lands one unit past the computed boundary. For example, a max of
                // 10000 with an outro that translates to 3000 seeks to 7001.
                mMediaPlayer.seekTo((int) seek + 1);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Routes the intro view's events to intro edits; a template key not found in the intro list is
     * ignored.
     */
    private IntroOutroPictureShowView.OnSelectedListener mIntroShowViewListener = new IntroOutroPictureShowView.OnSelectedListener() {
        @Override
        public void onSelectedTemplate(String key, boolean selected) {
            TemplateInfo templateInfo = getIntroTemplateInfo(key);
            if (templateInfo != null) {
                selectIntroTemplate(templateInfo, selected);
            }
        }

        @Override
        public void onSelectedLocalPicture(String path, Bitmap bitmap, boolean selected) {
            selectIntroLocalPicture(path, bitmap, selected);
        }

        @Override
        public void onUnSelected() {
            unSelectIntro();
        }

        // Nothing needs to happen when the picker opens; the result arrives through
        // onActivityResult.
        @Override
        public void onStartPicturePicker() {
        }
    };

    /**
     * Outro counterpart of the intro listener, resolving keys against the outro template list.
     */
    private IntroOutroPictureShowView.OnSelectedListener mOutroShowViewListener = new IntroOutroPictureShowView.OnSelectedListener() {
        @Override
        public void onSelectedTemplate(String key, boolean selected) {
            TemplateInfo templateInfo = getOutroTemplateInfo(key);
            if (templateInfo != null) {
                selectOutroTemplate(templateInfo, selected);
            }
        }

        @Override
        public void onSelectedLocalPicture(String path, Bitmap bitmap, boolean selected) {
            selectOutroLocalPicture(path, bitmap, selected);
        }

        @Override
        public void onUnSelected() {
            unSelectOutro();
        }

        @Override
        public void onStartPicturePicker() {
        }
    };

    /**
     * Asks before leaving only when the copy differs from the original; otherwise it closes
     * without calling onConfirm.
     */
    private void onCloseClicked() {
        if (isAdjust()) {
            querySave();
        } else {
            dismiss();
        }
    }

    /**
     * Scans the working copy for its intro and outro items; if several items match a kind, the
     * last one found is used.
     */
    private void reportConfirmSave() {
        MergeItem introItem = null;
        MergeItem outroItem = null;
        for (MergeItem mergeItem : mMergeUnit.mergeItems) {
            if (mergeItem.isIntro()) {
                introItem = mergeItem;
            } else if (mergeItem.isOutro()) {
                outroItem = mergeItem;
            }
        }

        String name = "";
        if (introItem != null && outroItem != null) {
            // The two names are joined by an underscore, so a template named A with a
            // local-picture outro gives "A_native".
            name = getSaveReportName(introItem) + "_" + getSaveReportName(outroItem);
        } else if (introItem != null) {
            name = getSaveReportName(introItem);
        } else if (outroItem != null) {
            name = getSaveReportName(outroItem);
        }

    }

    /**
     * Expects a non-null introOutroInfo; templates give their template name and any other picture
     * type gives "native".
     */
    private static String getSaveReportName(MergeItem icon) {
        if (icon.introOutroInfo.pictureType == IntroOutroInfo.PICTURE_TYPE_TEMPLATE) {
            return icon.introOutroInfo.templateName;
        } else {
            return "native";
        }
    }

    /**
     * The edited copy goes to the host only when something changed, but the panel is dismissed
     * either way.
     */
    private void onConfirmClicked() {
        if (isAdjust() && mCallback != null) {
            mCallback.onConfirm(mMergeUnit);
        }
        dismiss();
    }

    /**
     * Confirming from the preview screen takes the same path as the confirm button.
     */
    @Override
    public void previewConfirm() {
        onConfirmClicked();
    }

    @Override
    public void previewConfirmClickReport() {
        reportConfirmSave();
    }

    /**
     * Detaches the delete callback first, so container deletions no longer reach this panel's
     * views once the host hears onDismiss.
     */
    private void dismiss() {
        removeIntroOutroDeleteListener();
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    /**
     * An edit is any difference EqualsUtil.listEquals reports between the original and copied item
     * lists; it needs build to have set both units.
     */
    private boolean isAdjust() {
        return !EqualsUtil.listEquals(mOriMergeUnit.mergeItems, mMergeUnit.mergeItems);
    }

    /**
     * Save confirms and then reports, and give-up closes without handing over the copy. Touching
     * outside only closes the dialog and leaves the panel open.
     */
    private void querySave() {
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.showTitle(false);
        customDialog.showCloseButton(false);
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = dialogView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        dialogView.findViewById(R.id.emoji_title).setVisibility(GONE);
        TextView messageView = dialogView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_cut_save_query);
        customDialog.setView(dialogView);
        customDialog.setPositiveButton(R.string.durec_common_save, (dialog, which) -> {
            dialog.dismiss();
            onConfirmClicked();
            reportConfirmSave();
        });
        customDialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialog, which) -> {
            dialog.dismiss();
            dismiss();
        });
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    /**
     * Needs mContainerSize to be set. For example, 1920x1080 turns horizontal, while 1080x1920 or
     * any zero side stays vertical.
     */
    private void initDirection() {
        int width = mContainerSize.getWidth();
        int height = mContainerSize.getHeight();
        if (width <= height || width == 0 || height == 0) {
            isVertical = true;
        } else {
            isVertical = false;
        }
    }

    /**
     * Orientation and template lists must reach the views before the saved selection is restored,
     * because restoring looks templates up in those lists.
     */
    private void initIntroOutroShowView() {
        mIntroView.setOrientation(isVertical);
        mOutroView.setOrientation(isVertical);
        mIntroView.setTemplateInfoList(mIntroTemplateInfoList);
        mOutroView.setTemplateInfoList(mOutroTemplateInfoList);
        selectShowViewTemplateAndBitmap();
    }

    /**
     * Restores what the working copy already holds. A template is marked only if its name is in
     * the matching list, and a local picture only if its bitmap still exists and is not recycled.
     */
    private void selectShowViewTemplateAndBitmap() {
        MergeItem mergeItem = getIntroItem(mMergeUnit);
        if (mergeItem != null && mergeItem.introOutroInfo != null) {
            IntroOutroInfo info = mergeItem.introOutroInfo;
            if (info.pictureType == IntroOutroInfo.PICTURE_TYPE_TEMPLATE) {
                for (TemplateInfo templateInfo : mIntroTemplateInfoList) {
                    if (templateInfo != null
                            && !TextUtils.isEmpty(templateInfo.templateName)
                            && templateInfo.templateName.equals(info.templateName)) {
                        mIntroView.selectTemplate(info.templateName);
                        break;
                    }
                }
            } else if (info.pictureType == IntroOutroInfo.PICTURE_TYPE_LOCAL_SELECT
                    && info.localSelectedBitmap != null
                    && !info.localSelectedBitmap.isRecycled()) {
                mIntroView.selectLocalPicture(info.localSelectedBitmapPath, info.localSelectedBitmap);
            }
        }
        mergeItem = getOutroItem(mMergeUnit);
        if (mergeItem != null && mergeItem.introOutroInfo != null) {
            IntroOutroInfo info = mergeItem.introOutroInfo;
            if (info.pictureType == IntroOutroInfo.PICTURE_TYPE_TEMPLATE) {
                for (TemplateInfo templateInfo : mOutroTemplateInfoList) {
                    if (templateInfo != null
                            && !TextUtils.isEmpty(templateInfo.templateName)
                            && templateInfo.templateName.equals(info.templateName)) {
                        mOutroView.selectTemplate(info.templateName);
                        break;
                    }
                }
            } else if (info.pictureType == IntroOutroInfo.PICTURE_TYPE_LOCAL_SELECT
                    && info.localSelectedBitmap != null
                    && !info.localSelectedBitmap.isRecycled()) {
                mOutroView.selectLocalPicture(info.localSelectedBitmapPath, info.localSelectedBitmap);
            }
        }
    }

    /**
     * Returns the first intro item, or null for a null unit or a unit without one.
     */
    private MergeItem getIntroItem(MergeUnit mergeUnit) {
        if (mergeUnit == null) {
            return null;
        }
        for (MergeItem item : mergeUnit.mergeItems) {
            if (item.isIntro()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first outro item, or null for a null unit or a unit without one.
     */
    private MergeItem getOutroItem(MergeUnit mergeUnit) {
        if (mergeUnit == null) {
            return null;
        }
        for (MergeItem item : mergeUnit.mergeItems) {
            if (item.isOutro()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Exact-name lookup; a null name, null list or no match gives null, and entries with a null
     * name never match.
     */
    public TemplateInfo getIntroTemplateInfo(String name) {
        if (name == null || mIntroTemplateInfoList == null) {
            return null;
        }
        for (TemplateInfo info : mIntroTemplateInfoList) {
            if (name.equals(info.templateName)) {
                return info;
            }
        }
        return null;
    }

    public TemplateInfo getOutroTemplateInfo(String name) {
        if (name == null || mOutroTemplateInfoList == null) {
            return null;
        }
        for (TemplateInfo info : mOutroTemplateInfoList) {
            if (name.equals(info.templateName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Builds a fresh IntroOutroInfo from the template on every pick instead of changing the item's
     * existing info.
     */
    private void selectIntroTemplate(TemplateInfo templateInfo, boolean selected) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.templateName = templateInfo.templateName;
        info.hTemplatePath = templateInfo.hImageUrl;
        info.vTemplatePath = templateInfo.vImageUrl;
        info.hElementList = templateInfo.hElements;
        info.vElementList = templateInfo.vElements;
        info.pictureType = IntroOutroInfo.PICTURE_TYPE_TEMPLATE;
        selectIntro(info, selected);
    }

    /**
     * Wraps the picked local picture and its path in a fresh info marked as a local selection.
     */
    private void selectIntroLocalPicture(String path, Bitmap bitmap, boolean selected) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.localSelectedBitmapPath = path;
        info.localSelectedBitmap = bitmap;
        info.pictureType = IntroOutroInfo.PICTURE_TYPE_LOCAL_SELECT;
        selectIntro(info, selected);
    }

    /**
     * Intro infos get templateType 0 and a fixed 3000 duration. When selected is false the unit is
     * left untouched and only the progress is recomputed.
     */
    private void selectIntro(IntroOutroInfo info, boolean selected) {
        info.templateType = 0;
        info.duration = 3000L;
        info.isVertical = isVertical;

        if (selected) {
            if (mIntroItem == null) {
                mIntroItem = new MergeItem();
                mIntroItem.uniqueId = MergeUnit.generateMergeItemUniqueId();
                mIntroItem.setDuration(3000L);
                mIntroItem.setType("intro");
                mIntroItem.sortId = MergeItem.INTRO_SORT_ID;
                mIntroItem.introOutroInfo = info;
                // Inserting at index 0 makes the intro the first item of the timeline.
                mMergeUnit.mergeItems.add(0, mIntroItem);
            } else {
                mIntroItem.introOutroInfo = info;
                // An existing intro keeps its id and position and only swaps in the new info.
                mMergeUnit.updateItem(mIntroItem);
            }
            // The player reloads the changed copy with the intro item as its selected item.
            mMediaPlayer.setDataSource(mMergeUnit, mIntroItem.getUniqueId(), true);
        }
        calculateMaxProgress();
    }

    private void selectOutroTemplate(TemplateInfo templateInfo, boolean selected) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.templateName = templateInfo.templateName;
        info.hTemplatePath = templateInfo.hImageUrl;
        info.vTemplatePath = templateInfo.vImageUrl;
        info.hElementList = templateInfo.hElements;
        info.vElementList = templateInfo.vElements;
        info.pictureType = IntroOutroInfo.PICTURE_TYPE_TEMPLATE;
        selectOutro(info, selected);
    }

    private void selectOutroLocalPicture(String path, Bitmap bitmap, boolean selected) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.localSelectedBitmapPath = path;
        info.localSelectedBitmap = bitmap;
        info.pictureType = IntroOutroInfo.PICTURE_TYPE_LOCAL_SELECT;
        selectOutro(info, selected);
    }

    /**
     * Same flow as selectIntro, except outro infos get templateType 1 and a new outro is appended
     * after every other item.
     */
    private void selectOutro(IntroOutroInfo info, boolean selected) {
        info.templateType = 1;
        info.duration = 3000L;
        info.isVertical = isVertical;

        if (selected) {
            if (mOutroItem == null) {
                mOutroItem = new MergeItem();
                mOutroItem.uniqueId = MergeUnit.generateMergeItemUniqueId();
                mOutroItem.setDuration(3000L);
                mOutroItem.setType("outro");
                mOutroItem.sortId = MergeItem.OUTRO_SORT_ID;
                mOutroItem.introOutroInfo = info;
                mMergeUnit.mergeItems.add(mMergeUnit.mergeItems.size(), mOutroItem);
            } else {
                mOutroItem.introOutroInfo = info;
                mMergeUnit.updateItem(mOutroItem);
            }
            mMediaPlayer.setDataSource(mMergeUnit, mOutroItem.getUniqueId(), true);
        }
        calculateMaxProgress();
    }

    /**
     * Removes the cached intro by reference, then reloads the player with the whole copy and no
     * selected item.
     */
    private void unSelectIntro() {
        mMergeUnit.mergeItems.remove(mIntroItem);
        mIntroItem = null;
        mMediaPlayer.setDataSource(mMergeUnit);
        calculateMaxProgress();
    }

    /**
     * After the outro is removed, the player selects the item that is now last, or gets -1 when
     * the unit is empty.
     */
    private void unSelectOutro() {
        mMergeUnit.mergeItems.remove(mOutroItem);
        mOutroItem = null;
        long selectItemId = -1;
        if (mMergeUnit.mergeItems.size() > 0) {
            MergeItem mergeItem = mMergeUnit.mergeItems.get(mMergeUnit.mergeItems.size() - 1);
            selectItemId = mergeItem.getUniqueId();
        }
        mMediaPlayer.setDataSource(mMergeUnit, selectItemId, false);
        calculateMaxProgress();
    }

    /**
     * Rebuilds the total from scratch and re-finds the intro and outro items. For example, items
     * that translate to 3000, 5000 and 3000 give 11000.
     */
    private void calculateMaxProgress() {
        mMaxProgress = 0;
        for (MergeItem item : mMergeUnit.mergeItems) {
            if (item.isIntro()) {
                mIntroItem = item;
            } else if (item.isOutro()) {
                mOutroItem = item;
            }
            mMaxProgress += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, item);
        }
    }

    /**
     * Normally set by build from the player's display area.
     */
    public void setContainerSize(Size containerSize) {
        mContainerSize = containerSize;
    }

    /**
     * A null player aborts with nothing set up. parent and selectedItem must be non-null, and
     * edits go to parent.copy(), so cancelling leaves the parent as it was.
     */
    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit parent, MergeItem selectedItem, PreviewHelper previewHelper) {
        if (mediaPlayer == null) {
            return;
        }
        mMediaPlayer = mediaPlayer;
        mOriMergeUnit = parent;
        mMergeUnit = parent.copy();
        // The player is pointed at the working copy, so the preview shows the edits rather than
        // the parent.
        setMediaPlayerDataSource(mMediaPlayer, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_COMMON_TOOLS_MODE, mMergeUnit);
        mPreviewHelper = previewHelper;
        mMaxProgress = 0;
        for (MergeItem item : mMergeUnit.mergeItems) {
            if (item.isIntro()) {
                mIntroItem = item;
            } else if (item.isOutro()) {
                mOutroItem = item;
            }
            mMaxProgress += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, item);
        }
        // The container size must be read after the player is set, and it must exist before
        // initDirection and the view setup that depend on it.
        setContainerSize(mMediaPlayer.getDisplayAreaSize());
        initDirection();
        initIntroOutroShowView();
        addIntroOutroDeleteListener();
        selectTab(selectedItem);
    }

    /**
     * Intro items open tab 0 and outro items tab 1, while any other item keeps the current tab.
     * Selecting a tab moves the pager, which seeks only when the page really changes.
     */
    private void selectTab(MergeItem selectedItem) {
        if (mTabLayout == null) {
            return;
        }
        if (selectedItem.isIntro()) {
            TabLayout.Tab tab = mTabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        } else if (selectedItem.isOutro()) {
            TabLayout.Tab tab = mTabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Mirrors deletions made in the render container into the matching picture view by clearing
     * its selection; it does nothing without a callback or container.
     */
    private void addIntroOutroDeleteListener() {
        if (mCallback == null || mCallback.getIntroOutroContainer() == null) {
            return;
        }
        mCallback.getIntroOutroContainer().setOnTemplateDeleteCallback(new IntroOutroTemplateContainer.TemplateDeleteCallback() {
            @Override
            public void onDeleteIntro() {
                if (mIntroView != null) {
                    mIntroView.unSelectAllItem(true, true);
                }
            }

            @Override
            public void onDeleteOutro() {
                if (mOutroView != null) {
                    mOutroView.unSelectAllItem(true, true);
                }
            }
        });
    }

    /**
     * Clears the container's delete callback so later deletions no longer reach this panel.
     */
    private void removeIntroOutroDeleteListener() {
        if (mCallback == null || mCallback.getIntroOutroContainer() == null) {
            return;
        }
        mCallback.getIntroOutroContainer().setOnTemplateDeleteCallback(null);
    }

    /**
     * Must be called before build, since build attaches the delete listener through this callback.
     */
    public void setCallback(IIntroOutroToolCallback callback) {
        mCallback = callback;
    }

    /**
     * Back behaves like the close button, including the save prompt.
     */
    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    /**
     * Relies on mPreviewHelper from build; it previews the working copy from position 0, with this
     * view as the owner.
     */
    @Override
    public void startPreview() {
        if (mCallback != null) {
            mCallback.onPreview();
        }
        mPreviewHelper.setSource("function_inoutro");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0, this);
        mPreviewHelper.preview();
    }

    /**
     * data must be non-null. Only the first selected media is used, an empty or missing list is
     * ignored, and the request code decides which view opens the crop dialog.
     */
    @Override
    public void onActivityResult(int requestCode, Intent data) {
        ArrayList<ImageInfo> imageInfos = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
        if (imageInfos == null || imageInfos.size() <= 0) {
            return;
        }
        String path = imageInfos.get(0).getPath();
        if (requestCode == 1001 && mIntroView != null && mContainerSize != null) {
            mIntroView.showSelectPartDialog("intro", path, mContainerSize.getWidth(), mContainerSize.getHeight());
        }
        if (requestCode == 1002 && mOutroView != null && mContainerSize != null) {
            mOutroView.showSelectPartDialog("outro", path, mContainerSize.getWidth(), mContainerSize.getHeight());
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Two fixed pages that reuse the same two picture views; position 0 is intro and any other
     * position is outro.
     */
    private class PicturePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == POSITION_INTRO) {
                container.addView(mIntroView);
                return mIntroView;
            } else {
                container.addView(mOutroView);
                return mOutroView;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Host-side hooks: closing, receiving the edited copy, being told a preview started, and
     * supplying the render container that reports deletions.
     */
    public interface IIntroOutroToolCallback {
        void onDismiss();

        void onConfirm(MergeUnit info);

        void onPreview();

        IntroOutroTemplateContainer getIntroOutroContainer();
    }
}
