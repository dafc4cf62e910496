/*
 * Edits how long an image or intro/outro item plays in a merge. build stores the originals and the
 * objects their copy() returns, gives the player a unit holding only the edited item, and sets the
 * seek bar from that item's duration. Seek bar moves write the duration into the edited item.
 * Confirm passes the edited unit and item to IImageToolCallback, and close asks whether to save
 * when the item differs from the original. build must run before the seek bar changes, because the
 * listener writes to mMergeItem.
 */
package com.zensavan.videoandsetting.videos.merge.functions.imgduration.toolview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.CustomDialog;

import java.util.Collections;

public class ImageDurationToolsView extends ConstraintLayout implements View.OnClickListener, IToolView {

    private Context mContext;

    private ImageView mCloseBtn;
    private ImageView mConfirmBtn;

    private TextView mImageToolsCurDuration;
    private SeekBar mImageToolsSeekBar;

    private CheckBox mImageToolsCheckBox;
    private View mCheckBoxContainer;

    private IImageToolCallback mCallback;
    /**
     * The originals from build serve only for the isAdjusted comparison; edits go to mMergeUnit
     * and mMergeItem.
     */
    private MergeUnit mOriginUnit;
    private MergeUnit mMergeUnit;
    private MergeItem mOriginItem;
    private MergeItem mMergeItem;
    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;

    public ImageDurationToolsView(Context context) {
        this(context,null);
    }

    public ImageDurationToolsView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ImageDurationToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.durec_merge_image_tools_layout,this);
        mCloseBtn = findViewById(R.id.merge_image_close);
        mCloseBtn.setOnClickListener(this);
        mConfirmBtn = findViewById(R.id.merge_image_confirm);
        mConfirmBtn.setOnClickListener(this);
        mImageToolsCurDuration = findViewById(R.id.merge_image_cur_duration);
        mImageToolsSeekBar = findViewById(R.id.merge_image_seek_bar);
        // Progress 0..99 maps to 0.1 s..10.0 s in 0.1 s steps through (progress + 1) / 10 in the
        // listener.
        mImageToolsSeekBar.setMax(99);
        mImageToolsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 29 gives 3.0, shown as "3.0s" and stored as 3000 ms.
                float v = (progress + 1)/10f;
                mImageToolsCurDuration.setText(String.format("%ss",v));
                mMergeItem.setDuration((long) (v*1000));
                // The controller's maximum progress is refreshed because the length of the
                // previewed item has just changed.
                if(mMediaPlayer != null && mMediaPlayer.getPlayerController() != null){
                    mMediaPlayer.getPlayerController().updateControllerMaxProgressWhenDurationChange();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mCheckBoxContainer = findViewById(R.id.merge_image_checkbox_view);
        mImageToolsCheckBox = findViewById(R.id.merge_image_checkbox);
    }


    @Override
    public void onClick(View v) {
        if(v == mCloseBtn){
            onCloseClicked();
        }else if(v == mConfirmBtn){
            onConfirmClicked();
        }
    }

    private void onCloseClicked() {
        if (isAdjusted()) {
            querySave();
        } else {
            dismiss();
        }
    }

    private void onConfirmClicked() {
        // Intro and outro items always confirm without apply-to-all, matching build, which hides
        // their checkbox.
        if(mMergeItem.isIntroOrOutro()){
            onIntroOutroConfirmImpl();
        }else{
            onImageConfirmImpl();
        }
        dismiss();
    }

    @Override
    public void previewConfirm() {
        onConfirmClicked();
    }

    @Override
    public void previewConfirmClickReport() {

    }

    private void onImageConfirmImpl() {
        if (mCallback != null) {
            boolean isApplyToAll =  mImageToolsCheckBox.isChecked();
            // Apply-to-all writes the edited duration into every image item of the edited unit
            // before the callback sees it; non-image items keep their durations.
            if(isApplyToAll){
                for (MergeItem item : mMergeUnit.mergeItems) {
                    if (item.isImage()) {
                        item.setDuration(mMergeItem.getDuration());
                    }
                }
            }
            mCallback.onConfirmClick(mMergeUnit,mMergeItem,isApplyToAll);
        }
    }

    private void onIntroOutroConfirmImpl() {
        if (mCallback != null) {
            mCallback.onConfirmClick(mMergeUnit,mMergeItem,false);
        }
    }

    /**
     * Only the item is compared, so ticking the apply-to-all box alone does not trigger the save
     * prompt.
     */
    private boolean isAdjusted() {
        return !EqualsUtil.objectEquals(mOriginItem, mMergeItem);
    }

    private void dismiss() {
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    private void querySave() {
        CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        View v = LayoutInflater.from(mContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView topImg = v.findViewById(R.id.emoji_icon);
        topImg.setImageResource(R.drawable.durec_share_guide_dialog_img);
        TextView title = v.findViewById(R.id.emoji_title);
        title.setVisibility(GONE);
        TextView subTitle = v.findViewById(R.id.emoji_message);
        subTitle.setText(R.string.durec_cut_save_query);
        dialog.setView(v);
        dialog.setPositiveButton(R.string.durec_common_save, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            // Save runs the normal confirm path, which also dismisses the panel through the
            // callback.
            onConfirmClicked();
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void build(MergeMediaPlayer mediaPlayer, MergeUnit mergeUnit, MergeItem mergeItem, PreviewHelper mPreviewHelper) {
        mOriginUnit = mergeUnit;
        mMergeUnit = mOriginUnit.copy();

        mOriginItem = mergeItem;
        mMergeItem = mOriginItem.copy();

        mMediaPlayer = mediaPlayer;

        // The preview player gets a fresh unit with the edited unit's canvas settings and only the
        // edited item. The render mode depends on whether the item is an intro/outro.
        MergeUnit tempUnit = new MergeUnit();
        tempUnit.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        tempUnit.mergeItems = Collections.singletonList(mMergeItem);
        setMediaPlayerDataSource(mediaPlayer,MergeTimeTranslation.TRANSLATION_MODE_ALL,mergeItem.isIntroOrOutro() ? MergeRender.RENDER_INTRO_OUTRO_DURATION : MergeRender.RENDER_TIMING,tempUnit);
        this.mPreviewHelper = mPreviewHelper;

        // Inverse of the listener mapping: 3000 ms gives 3000/1000*10-1 = 29. The cast truncates,
        // so 2550 ms becomes 24 (2.5 s). When the progress value changes, the listener fires and
        // stores the duration for the new progress in mMergeItem.
        int progress = (int) (mMergeItem.getDuration()/1000f*10-1);
        mImageToolsSeekBar.setProgress(progress);
        mImageToolsCheckBox.setChecked(false);
        if(mergeItem.isIntroOrOutro()){
            mCheckBoxContainer.setVisibility(GONE);
        }else{
            mCheckBoxContainer.setVisibility(VISIBLE);
        }
    }

    public void setCallback(IImageToolCallback callback){
        mCallback = callback;
    }

    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    public void startPreview() {
        MergeUnit tempUnit = mMergeUnit.copy();
        // Preview works on another copy so mMergeUnit stays as it is. With the box ticked on an
        // image, every image takes the new duration; otherwise only the edited item is swapped in
        // through updateItem.
        if(mImageToolsCheckBox.isChecked() && mMergeItem.isImage()){
            for (MergeItem item : tempUnit.mergeItems) {
                if (item.isImage()) {
                    item.setDuration(mMergeItem.getDuration());
                }
            }
        }else{
            tempUnit.updateItem(mMergeItem);
        }
        mPreviewHelper.setPreviewTask(tempUnit,0,0,this);
        mPreviewHelper.preview();
    }

    @Override
    public View getView() {
        return this;
    }

    public interface IImageToolCallback{
        void onConfirmClick(MergeUnit mergeUnit,MergeItem mergeItem,boolean applyToAll);
        void onDismiss();
    }
}
