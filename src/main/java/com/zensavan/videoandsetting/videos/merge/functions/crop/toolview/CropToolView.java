/*
 * Crop editing panel that pairs six aspect-ratio buttons with an external CropImageView frame and
 * reports the edited MergeItem through ICropToolCallback. setCropImageView() must be called before
 * build(). build() copies the incoming unit and item, keeps one copy as an untouched baseline and
 * another as the working item, points the player at the working item, and restores the saved ratio
 * and rectangle. Ratio clicks and the frame's grow-end and move-end events write into the working
 * item's CropInfo, so the baseline comparison sees every edit. Close or back asks to save only
 * when something changed; confirm emits onConfirm and then onDismiss.
 */
package com.zensavan.videoandsetting.videos.merge.functions.crop.toolview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.crop.model.CropInfo;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.view.CropImageView;
import com.zensavan.view.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CropToolView extends ConstraintLayout implements View.OnClickListener, IToolView, CropImageView.OnCropImageViewListener {

    private Context mContext;

    // 裁切记录需要(MergeItem)
    private MergeItem mOriginItem;
    /**
     * Working copy handed to onConfirm; whether anything changed is judged by comparing its
     * cropInfo with mOriginItem's.
     */
    private MergeItem mMergeItem;
    // 裁切比例与裁切区域
    private CropInfo mCropInfo;

    private ICropToolCallback mCallback;


    // 视频PreView需要(MergeUnit)
    private MergeUnit mMergeUnit;


    // UI
    //裁切框视图
    private CropImageView mCropImageView;

    private CropRatioSelectableButton mCropRatioFreeBtn;
    private CropRatioSelectableButton mCropRatio1To1Btn;
    private CropRatioSelectableButton mCropRatio4To3Btn;
    private CropRatioSelectableButton mCropRatio3To4Btn;
    private CropRatioSelectableButton mCropRatio16To9Btn;
    private CropRatioSelectableButton mCropRatio9To16Btn;



    /**
     * unSelectOtherWhenSelect walks this list, so a ratio button left out of it would never be
     * unselected when another is chosen.
     */
    private List<CropRatioSelectableButton> mCropRatioBtnList;


    private int mRotation;

    private PreviewHelper mPreviewHelper;

    public CropToolView(Context context) {
        this(context, null);
    }

    public CropToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    // UI *****************************************************************
    private void initView() {
        // Inflates the tool layout into this view itself, so the findViewById calls that follow
        // search the inflated children.
        inflate(mContext, R.layout.durec_merge_crop_tool_layout, this);
        ImageView closeBtn = findViewById(R.id.merge_crop_close);
        closeBtn.setOnClickListener(this);

        ImageView confirmBtn = findViewById(R.id.merge_crop_confirm);
        confirmBtn.setOnClickListener(this);


        initCropRatioView();
    }

    private void initCropRatioView() {
        mCropRatioFreeBtn = findViewById(R.id.durec_crop_ratio_free_btn);
        mCropRatio1To1Btn = findViewById(R.id.durec_crop_ratio_1_1_btn);
        mCropRatio4To3Btn = findViewById(R.id.durec_crop_ratio_4_3_btn);
        mCropRatio3To4Btn = findViewById(R.id.durec_crop_ratio_3_4_btn);
        mCropRatio16To9Btn = findViewById(R.id.durec_crop_ratio_16_9_btn);
        mCropRatio9To16Btn = findViewById(R.id.durec_crop_ratio_9_16_btn);

        mCropRatioFreeBtn.setOnClickListener(this);
        mCropRatio1To1Btn.setOnClickListener(this);
        mCropRatio4To3Btn.setOnClickListener(this);
        mCropRatio3To4Btn.setOnClickListener(this);
        mCropRatio16To9Btn.setOnClickListener(this);
        mCropRatio9To16Btn.setOnClickListener(this);

        mCropRatioBtnList = new ArrayList<>();
        mCropRatioBtnList.add(mCropRatioFreeBtn);
        mCropRatioBtnList.add(mCropRatio1To1Btn);
        mCropRatioBtnList.add(mCropRatio4To3Btn);
        mCropRatioBtnList.add(mCropRatio3To4Btn);
        mCropRatioBtnList.add(mCropRatio16To9Btn);
        mCropRatioBtnList.add(mCropRatio9To16Btn);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a click from a view with any other id falls through and does
        // nothing.
        final int id = v.getId();
        if (id == R.id.merge_crop_close) {
            this.onCloseClicked();
        } else if (id == R.id.merge_crop_confirm) {
            this.onConfirmClicked();
        } else if (id == R.id.durec_crop_ratio_free_btn) {
            this.onCropRatioFreeBtnClicked();
        } else if (id == R.id.durec_crop_ratio_1_1_btn) {
            this.onCropRatio1To1BtnClicked();
        } else if (id == R.id.durec_crop_ratio_4_3_btn) {
            this.onCropRatio4To3BtnClicked();
        } else if (id == R.id.durec_crop_ratio_3_4_btn) {
            this.onCropRatio3To4BtnClicked();
        } else if (id == R.id.durec_crop_ratio_16_9_btn) {
            this.onCropRatio16To9BtnClicked();
        } else if (id == R.id.durec_crop_ratio_9_16_btn) {
            this.onCropRatio9To16BtnClicked();
        }
    }

    private void onCropRatioFreeBtnClicked() {
        // Each ratio handler sets the type first, then the button state, then the frame, whose
        // resulting rectangle is stored last.
        mCropInfo.typeRatio = CropInfo.TYPE_FREE;

        unSelectOtherWhenSelect(mCropRatioFreeBtn);
        // The -1, -1 pair is passed only together with locking turned off.
        showCropFrameWithAspectRatio(-1, -1, false);
    }

    private void onCropRatio1To1BtnClicked() {
        mCropInfo.typeRatio = CropInfo.TYPE_1To1;


        unSelectOtherWhenSelect(mCropRatio1To1Btn);
        showCropFrameWithAspectRatio(1, 1, true);

    }

    private void onCropRatio4To3BtnClicked() {
        mCropInfo.typeRatio = CropInfo.TYPE_4To3;


        unSelectOtherWhenSelect(mCropRatio4To3Btn);
        showCropFrameWithAspectRatio(4, 3, true);

    }

    private void onCropRatio3To4BtnClicked() {
        mCropInfo.typeRatio = CropInfo.TYPE_3To4;

        unSelectOtherWhenSelect(mCropRatio3To4Btn);
        showCropFrameWithAspectRatio(3, 4, true);

    }

    private void onCropRatio16To9BtnClicked() {
        mCropInfo.typeRatio = CropInfo.TYPE_16To9;

        unSelectOtherWhenSelect(mCropRatio16To9Btn);
        showCropFrameWithAspectRatio(16, 9, true);
    }

    private void onCropRatio9To16BtnClicked() {
        mCropInfo.typeRatio = CropInfo.TYPE_9To16;

        unSelectOtherWhenSelect(mCropRatio9To16Btn);
        showCropFrameWithAspectRatio(9, 16, true);
    }

    /**
     * Arguments are width then height, for example (4, 3) for the landscape button and (3, 4) for
     * the portrait one; ratio and lock are set on the view before the frame is shown.
     */
    private void showCropFrameWithAspectRatio(float w, float h, boolean maintainAspectRatio) {
        //设置宽高比例
        mCropImageView.setCropRatio(w, h);
        //设置是否锁定宽高比例
        mCropImageView.setMaintainAspectRatio(maintainAspectRatio);
        //显示裁切框
        mCropImageView.showCropFrame();

        //由于宽高比例改变后，裁切框的宽高也可能跟着改变，记录一下
        updateCropRatioRect(mCropImageView.getCropRatioRect());
    }

    /**
     * Leaves exactly the given button selected and every other listed button unselected; a null
     * argument or an empty list changes nothing, and null entries are skipped.
     */
    private void unSelectOtherWhenSelect(CropRatioSelectableButton selectBtn) {
        if (selectBtn == null) {
            return;
        }
        if (mCropRatioBtnList == null || mCropRatioBtnList.isEmpty()) {
            return;
        }

        for (CropRatioSelectableButton ratioBtn : mCropRatioBtnList) {
            if (ratioBtn == null) {
                continue;
            }
            if (ratioBtn == selectBtn) {
                ratioBtn.select();
            } else {
                ratioBtn.unSelect();
            }
        }

    }

    private void onConfirmClicked() {
        // An unchanged item confirms nothing, so the callback receives only onDismiss.
        if (isAdjust()) { //adjusted, save
            onConfirmClickedImpl();
        } else { //not adjust JUST dismiss
            dismiss();
        }
    }

    /**
     * Hides the frame, hands mMergeItem to onConfirm, then calls dismiss(), so a confirm delivers
     * onConfirm followed by onDismiss.
     */
    private void onConfirmClickedImpl() {

        mCropImageView.setVisibility(GONE);

        if (mCallback != null) {
            mCallback.onConfirm(mMergeItem);
        }
        dismiss();
    }

    @Override
    public void previewConfirm() {
        //预览点击确定
        onConfirmClickedImpl();
    }

    @Override
    public void previewConfirmClickReport() {
    }


    /**
     * Maps the current ratio type to a short label; the free type and any unlisted value both give
     * "free".
     */
    private String getRatioStrFromInfo() {
        String ret;
        switch (mCropInfo.typeRatio) {
            case CropInfo.TYPE_1To1:
                ret = "1_1";
                break;
            case CropInfo.TYPE_4To3:
                ret = "4_3";
                break;
            case CropInfo.TYPE_3To4:
                ret = "3_4";
                break;
            case CropInfo.TYPE_16To9:
                ret = "16_9";
                break;
            case CropInfo.TYPE_9To16:
                ret = "9_16";
                break;
            case CropInfo.TYPE_FREE:
            default:
                ret = "free";
                break;
        }
        return ret;
    }

    private void onCloseClicked() {
        // Only an edited crop triggers the save prompt; otherwise the panel closes at once.
        if (isAdjust()) { //adjust
            querySave();
        } else { //not adjust
            dismiss();
        }
    }

    private boolean isAdjust() {
        // build() fills in a missing baseline cropInfo before the working copy is taken from it,
        // so this compares the two crop states the tool opened with and now holds.
        return !EqualsUtil.objectEquals(mOriginItem.cropInfo, mMergeItem.cropInfo);
    }

    /**
     * Shared exit path: hides the external frame view and notifies the callback, without touching
     * the edited item.
     */
    private void dismiss() {
        mCropImageView.setVisibility(GONE);
        if (this.mCallback != null) {
            this.mCallback.onDismiss();
        }
    }


    private void querySave() {
        // Save re-enters onConfirmClicked(), which re-checks isAdjust() and then confirms. Give up
        // goes straight to dismiss(), dropping the edits without onConfirm. Touching outside
        // closes the dialog with neither action.
        CustomDialog mDialog = new CustomDialog(mContext);
        mDialog.showTitle(false);
        mDialog.showCloseButton(false);
        @SuppressLint("InflateParams") View v = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iv = v.findViewById(R.id.emoji_icon);
        iv.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View title = v.findViewById(R.id.emoji_title);
        title.setVisibility(GONE);
        TextView tv = v.findViewById(R.id.emoji_message);
        tv.setText(R.string.durec_cut_save_query);
        mDialog.setView(v);
        mDialog.setPositiveButton(R.string.durec_common_save, (dialog, which) -> {
            dialog.dismiss();
            onConfirmClicked();
        });
        mDialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialog, which) -> {
            dialog.dismiss();
            dismiss();
        });
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Restores the state saved in mCropInfo. It selects the button matching typeRatio, with an
     * unknown type treated as free and unlocked. It then applies the stored rectangle through
     * setCropRatioRect instead of a ratio, so a reopened crop keeps its earlier frame. Registering
     * the listener here is what starts the grow-end and move-end updates.
     */
    private void decideInitialRatio() {
        CropRatioSelectableButton libNamedBtn = null;
        boolean isMaintainedAspectRatio = true;
        if (mCropInfo.typeRatio == CropInfo.TYPE_1To1) {
            libNamedBtn = mCropRatio1To1Btn;
        } else if (mCropInfo.typeRatio == CropInfo.TYPE_4To3) {
            libNamedBtn = mCropRatio4To3Btn;
        } else if (mCropInfo.typeRatio == CropInfo.TYPE_3To4) {
            libNamedBtn = mCropRatio3To4Btn;
        } else if (mCropInfo.typeRatio == CropInfo.TYPE_16To9) {
            libNamedBtn = mCropRatio16To9Btn;
        } else if (mCropInfo.typeRatio == CropInfo.TYPE_9To16) {
            libNamedBtn = mCropRatio9To16Btn;
        } else {
            libNamedBtn = mCropRatioFreeBtn;
            isMaintainedAspectRatio = false;
        }

        unSelectOtherWhenSelect(libNamedBtn);
        mCropImageView.setVisibility(VISIBLE);
        mCropImageView.setCropRatioRect(mCropInfo.cropRect);
        mCropImageView.setMaintainAspectRatio(isMaintainedAspectRatio);
        mCropImageView.setOnCropImageViewListener(this);
        //显示裁切框
        mCropImageView.showCropFrame();
    }

    private void updateCropRatioRect(RectF cropRect) {
        if (cropRect != null) {
            // Copies the coordinates into the RectF already held by mCropInfo instead of keeping
            // the view's object; a null rectangle leaves the stored one unchanged.
            mCropInfo.cropRect.set(cropRect);
        }
    }




    @Override
    public void onGrow(float widthGrow, float heightGrow) {

    }

    /**
     * Only the end of a gesture is recorded; the intermediate onGrow and onMove calls are left
     * empty.
     */
    @Override
    public void onGrowEnd() {
        updateCropRatioRect(mCropImageView.getCropRatioRect());
    }

    @Override
    public void onMove(float movedX, float movedY) {

    }

    @Override
    public void onMoveEnd() {
        updateCropRatioRect(mCropImageView.getCropRatioRect());
    }

    public interface ICropToolCallback {
        void onConfirm(MergeItem mergeItem);

        void onDismiss();
    }

    public void setCropImageView(CropImageView cropImageView){
        this.mCropImageView = cropImageView;
    }

    @Override
    public void build(MergeMediaPlayer player, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper previewHelper) {
        // Fails fast when setCropImageView() has not been called, since decideInitialRatio() and
        // every handler use the frame view.
        if (mCropImageView == null) {
            throw new IllegalArgumentException("You need mCropImageView() first");
        }
        mMergeUnit = mergeUnit.copy();
        mOriginItem = mergeItem.copy();

        //内层数据 必须fill 必须自己管理来控制它的fill
        if (mOriginItem.cropInfo == null) {
            // A missing crop becomes a new CropInfo whose rect is (0, 0, 1, 1), so the working
            // copy made below starts from the same crop state as the baseline.
            mOriginItem.cropInfo = new CropInfo();
            mOriginItem.cropInfo.cropRect = new RectF(0f, 0f, 1f, 1f);
        }
        //以上的mOriginItem复制主要作用于querysave
        //后面的mMergeItem主要作用于外层返回

        mMergeItem = mOriginItem.copy();

        //===============player start===============
        MergeUnit tmpUnit = new MergeUnit();
        // The player gets a one-item unit holding only the working item, with the crop render mode
        // and TRANSLATION_MODE_ALL.
        tmpUnit.mergeItems = Collections.singletonList(mMergeItem);
        setMediaPlayerDataSource(player, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_CROP_MODE, tmpUnit);
        //===============player end===============

        mPreviewHelper = previewHelper;

        // This is an alias, not a copy: assigning through mCropInfo changes mMergeItem.cropInfo.
        mCropInfo = mMergeItem.cropInfo;

        // Null rotation info or a multiple of 360 gives 0; any other angle is kept as given, for
        // example 450 stays 450 rather than becoming 90.
        if (mMergeItem.rotationInfo == null ||
                mMergeItem.rotationInfo.rotation % 360 == 0) {
            mRotation = 0;
        } else {
            mRotation = mMergeItem.rotationInfo.rotation;
        }

        // Runs last because it reads mCropInfo, which is assigned a few lines above.
        decideInitialRatio();
    }


    public void setCallback(ICropToolCallback callback) {
        this.mCallback = callback;
    }



    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    public void startPreview() {
        // Writes the working item into the unit copy taken in build() and passes it to the canvas
        // info before previewing, so the preview uses the current crop rather than the one the
        // tool opened with.
        mMergeUnit.updateItem(mMergeItem);
        mMergeUnit.getCanvasInfo().updateDecideItemIfNecessary(mMergeItem);
        mPreviewHelper.setSource("function_crop");
        mPreviewHelper.setPreviewTask(mMergeUnit, 0, 0,this);
        mPreviewHelper.preview();
    }

    @Override
    public View getView() {
        return this;
    }
}
