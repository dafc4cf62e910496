/*
 * Panel of four canvas ratio buttons that edits the merge unit's canvas info in place. build must
 * run before any click. It stores the player and the item, keeps the unit's live canvas info along
 * with a copy as a snapshot, and highlights the button that matches the stored decide id. Each
 * click writes a decide value into the canvas info, makes the clicked button the only selected
 * one, then asks the player to re-render the display area and the frame for the item. isAdjust
 * reports whether the live info still equals the snapshot.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.toolview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.CanvasAndBackgroundToolView;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model.MergeCanvasInfo;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.render.DisplayAreaRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class CanvasToolView extends ConstraintLayout implements View.OnClickListener {

    private Context mContext;
    private CanvasAndBackgroundToolView mContainerView;

    private MergeMediaPlayer mMediaPlayer;

    private MergeUnit mPlayerRenderMergeUnit;
    private MergeItem mMergeItem;

    /**
     * Snapshot copied in build; used only by isAdjust to detect changes.
     */
    private MergeCanvasInfo mOriginCanvasInfo;
    /**
     * The same object the merge unit holds, so each click changes the unit's canvas directly.
     */
    private MergeCanvasInfo mCanvasInfo;

    private CanvasRatioSelectableButton mCanvasCurrentRatioBtn;

    private CanvasRatioSelectableButton mCanvasRatio1To1Btn;
    private CanvasRatioSelectableButton mCanvasRatio16To9Btn;
    private CanvasRatioSelectableButton mCanvasRatio9To16Btn;

    /**
     * The four buttons, used by unSelectOtherWhenSelect to keep exactly one selected.
     */
    private List<CanvasRatioSelectableButton> mCanvasRatioBtnList;

    public CanvasToolView(Context context) {
        this(context, null);
    }

    public CanvasToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initView();
    }

    private void initView() {
        // Inflating into this layout must happen before initCanvasRatioView, which looks the
        // buttons up by id.
        inflate(mContext, R.layout.durec_merge_canvas_tool_layout, this);
        initCanvasRatioView();
    }

    public void setContainerView(CanvasAndBackgroundToolView containerView){
        this.mContainerView = containerView;
    }

    /**
     * 初始化画比例设置view
     */
    private void initCanvasRatioView() {
        mCanvasCurrentRatioBtn = findViewById(R.id.durec_canvas_ratio_current_ratio_btn);
        mCanvasRatio1To1Btn = findViewById(R.id.durec_canvas_ratio_1_1_btn);
        mCanvasRatio16To9Btn = findViewById(R.id.durec_canvas_ratio_16_9_btn);
        mCanvasRatio9To16Btn = findViewById(R.id.durec_canvas_ratio_9_16_btn);

        mCanvasCurrentRatioBtn.setOnClickListener(this);
        mCanvasRatio1To1Btn.setOnClickListener(this);
        mCanvasRatio16To9Btn.setOnClickListener(this);
        mCanvasRatio9To16Btn.setOnClickListener(this);

        mCanvasRatioBtnList = new ArrayList<>();
        mCanvasRatioBtnList.add(mCanvasCurrentRatioBtn);
        mCanvasRatioBtnList.add(mCanvasRatio1To1Btn);
        mCanvasRatioBtnList.add(mCanvasRatio16To9Btn);
        mCanvasRatioBtnList.add(mCanvasRatio9To16Btn);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; views with any other id are ignored.
        int id = v.getId();
        if (id == R.id.durec_canvas_ratio_current_ratio_btn) {
            onRatioCurrentBtnClicked();
        } else if (id == R.id.durec_canvas_ratio_1_1_btn) {
            onRatio1To1BtnClicked();
        } else if (id == R.id.durec_canvas_ratio_16_9_btn) {
            onRatio16To9BtnClicked();
        } else if (id == R.id.durec_canvas_ratio_9_16_btn) {
            onRatio9To16BtnClicked();
        }
    }

    /**
     * <br/>用户选择[时间线的媒体片段的宽高比]选项
     */
    private void onRatioCurrentBtnClicked() {
        // The current-ratio option stores the item itself. initOriginRatioBtn later recognises it
        // by comparing the decide id with the item's unique id.
        mCanvasInfo.setDecideItem(mMergeItem);
        unSelectOtherWhenSelect(mCanvasCurrentRatioBtn);
        notifyPlayerToRenderCanvas();
    }

    /**
     * <br/>用户选择[1:1]选项
     */
    private void onRatio1To1BtnClicked() {
        // Fixed negative id that initOriginRatioBtn maps back to the 1:1 button.
        mCanvasInfo.setDecideId(-11L);
        unSelectOtherWhenSelect(mCanvasRatio1To1Btn);
        notifyPlayerToRenderCanvas();
    }

    /**
     * <br/>用户选择[16:9]选项
     */
    private void onRatio16To9BtnClicked() {
        // initOriginRatioBtn maps this id back to the 16:9 button.
        mCanvasInfo.setDecideId(-169L);
        unSelectOtherWhenSelect(mCanvasRatio16To9Btn);
        notifyPlayerToRenderCanvas();
    }

    /**
     * <br/>用户选择[9:16]选项
     */
    private void onRatio9To16BtnClicked() {
        // initOriginRatioBtn maps this id back to the 9:16 button.
        mCanvasInfo.setDecideId(-916L);
        unSelectOtherWhenSelect(mCanvasRatio9To16Btn);
        notifyPlayerToRenderCanvas();
    }

    /**
     * <br/>将进入时的"显示状态"还原
     */
    private void initOriginRatioBtn() {
        // If the stored id matches none of the four cases, every button keeps its current state.
        long decideId = mCanvasInfo.getDecideId();
        if (decideId == -11L) {
            unSelectOtherWhenSelect(mCanvasRatio1To1Btn);
        } else if (decideId == -916L) {
            unSelectOtherWhenSelect(mCanvasRatio9To16Btn);
        } else if (decideId == -169L) {
            unSelectOtherWhenSelect(mCanvasRatio16To9Btn);
        } else if (decideId == mMergeItem.getUniqueId()) {
            unSelectOtherWhenSelect(mCanvasCurrentRatioBtn);
        }
    }

    /**
     * <br/>同一时刻只能选择一个, 所以执行[选择]时将其他项[取消选择]
     *
     * @param btn 当前刚刚被选择的项
     */
    private void unSelectOtherWhenSelect(CanvasRatioSelectableButton btn){
        // With no target button or no list there is nothing to toggle.
        if (btn == null || mCanvasRatioBtnList == null || mCanvasRatioBtnList.isEmpty()){
            return;
        }

        for (CanvasRatioSelectableButton selectableButton : mCanvasRatioBtnList) {
            if (selectableButton == null){
                continue;
            }

            // Matches by reference, so only the exact button passed in is selected.
            if (selectableButton == btn){
                selectableButton.select();
            } else {
                selectableButton.unSelect();
            }
        }
    }

    private void notifyPlayerToRenderCanvas() {
        // Without a player, only the canvas info changes and nothing is re-rendered. With a
        // player, the display area is updated before the frame.
        if (mMediaPlayer != null) {
            // 通知画布渲染器更新
            mMediaPlayer.notifyRenderItem(
                    mMergeItem.getUniqueId(), DisplayAreaRender.NAME);
            // 通知帧渲染器更新
            mMediaPlayer.notifyRenderItem(
                    mMergeItem.getUniqueId(), "Frame");
        }
    }

    public boolean isAdjust() {
        // True once the user's choices leave the canvas info unequal to the snapshot taken in
        // build.
        return !EqualsUtil.objectEquals(mCanvasInfo, mOriginCanvasInfo);
    }

    public void build(MergeMediaPlayer mediaPlayer, MergeUnit playerRenderMergeUnit, MergeItem mergeItem) {
        mMediaPlayer = mediaPlayer;
        mPlayerRenderMergeUnit = playerRenderMergeUnit;
        mCanvasInfo = playerRenderMergeUnit.getCanvasInfo();
        // The copy is taken before any click, so later edits to the live info do not reach the
        // snapshot.
        mOriginCanvasInfo = playerRenderMergeUnit.getCanvasInfo().copy();
        // mMergeItem must be set before initOriginRatioBtn, which reads its unique id.
        mMergeItem = mergeItem;

        initOriginRatioBtn();
    }

    public MergeCanvasInfo getCanvasInfo(){
        return mCanvasInfo;
    }

}
