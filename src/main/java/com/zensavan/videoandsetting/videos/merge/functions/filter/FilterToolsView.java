/*
 * Shows a panel for picking a filter for one merge item, with a checkbox that also applies it to
 * every item that is not an intro or outro. build keeps the original item for comparison, works on
 * copies of the unit and the item, and feeds the player a one-item unit rendered in filter mode.
 * Close and back ask whether to save when the copy's filterInfo differs from the original, and
 * otherwise just dismiss. Confirming delivers onConfirm with the unit, the item and the apply-all
 * flag, then onDismiss. build must run with a non-null item before any click, preview or back
 * press.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class FilterToolsView extends ConstraintLayout implements View.OnClickListener, IToolView {
    private Context mContext;

    private View mCloseBtn;
    private View mConfirmBtn;
    private CheckBox mCheckBox;
    private RecyclerView mRecyclerView;
    private FilterAdapter mFilterAdapter;

    private MergeItem mOriginItem;
    private MergeMediaPlayer mMediaPlayer;
    private PreviewHelper mPreviewHelper;
    private MergeItem mMergeItem;
    private IFilterToolCallback mCallback;

    private MergeUnit mMergeUnit;

    public FilterToolsView(Context context) {
        this(context, null);
    }

    public FilterToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.durec_merge_filter_tool_layout, this);
        mCloseBtn = findViewById(R.id.merge_filter_close);
        mCloseBtn.setOnClickListener(this);

        mConfirmBtn = findViewById(R.id.merge_filter_confirm);
        mConfirmBtn.setOnClickListener(this);

        mCheckBox = findViewById(R.id.merge_filter_checkbox);
        // The checkbox starts checked, so confirming by default applies the chosen filter to all
        // eligible items.
        mCheckBox.setChecked(true);

        mRecyclerView = findViewById(R.id.merge_filter_recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views found in initView.
        if (v == mCloseBtn) {
            onCloseClick();
        } else if (v == mConfirmBtn) {
            onConfirmClick();
            reportConfirmClick();
        }
    }

    private void onCloseClick() {
        if (isAdjust()) {
            querySave();
        } else {
            dismiss();
        }
    }

    private void onConfirmClick() {
        // A checked box commits even without a change, so the current filter is spread to all
        // items. An unchecked, unchanged panel just closes.
        if (mCheckBox.isChecked() || isAdjust()) {
            onConfirmClickedImpl();
        } else {
            dismiss();
        }
    }

    private void onConfirmClickedImpl() {
        if (mCheckBox.isChecked()) {
            // This writes into the unit copied in build. Every eligible item receives the same
            // filterInfo reference, while intro and outro items keep their own.
            for (MergeItem item : mMergeUnit.mergeItems) {
                if (!item.isIntroOrOutro()) {
                    item.filterInfo = mMergeItem.filterInfo;
                }
            }
        }
        if (mCallback != null) {
            mCallback.onConfirm(mMergeUnit, mMergeItem, mCheckBox.isChecked());
        }
        // Dismissal follows the callback, so listeners always see onConfirm before onDismiss.
        dismiss();
    }

    private boolean isAdjust() {
        // Reads mOriginItem, which build sets, so calling this before a successful build fails.
        return !EqualsUtil.objectEquals(mOriginItem.filterInfo, mMergeItem.filterInfo);
    }

    @Override
    public void previewConfirm() {
        onConfirmClick();
    }

    @Override
    public void previewConfirmClickReport() {
        reportConfirmClick();
    }

    private void reportConfirmClick() {
        if (mMergeItem.filterInfo != null) {
            mMergeItem.filterInfo.filterType.name();
        }
    }

    private void querySave() {
        CustomDialog dialog = new CustomDialog(mContext);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        View customView = LayoutInflater.from(mContext)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = customView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View titleView = customView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView messageView = customView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_cut_save_query);
        dialog.setView(customView);
        // Save takes the same path as the confirm button, while "give up" dismisses without
        // calling onConfirm.
        dialog.setPositiveButton(R.string.durec_common_save, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            onConfirmClick();
            reportConfirmClick();
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void dismiss() {
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    public void setCallback(IFilterToolCallback callback) {
        mCallback = callback;
    }

    @Override
    public void build(MergeMediaPlayer player, MergeUnit data, MergeItem item, PreviewHelper helper) {
        // A null item returns early and leaves the view unbound.
        if (item == null) {
            return;
        }
        mMediaPlayer = player;
        mMergeUnit = data.copy();
        mOriginItem = item;
        mMergeItem = item.copy();
        // The player gets a unit holding only the edited item but with the full unit's canvas
        // settings, so just this clip is shown with its filter.
        MergeUnit temp = new MergeUnit();
        temp.mergeItems = Collections.singletonList(mMergeItem);
        temp.getCanvasInfo().update(mMergeUnit.getCanvasInfo());
        setMediaPlayerDataSource(player, MergeTimeTranslation.TRANSLATION_MODE_ALL, MergeRender.RENDER_FILTER, temp);
        mPreviewHelper = helper;
    }

    @Override
    public void onBackPressed() {
        onCloseClick();
    }

    @Override
    public void startPreview() {
        // Each preview works on a fresh copy, so the apply-all loop or updateItem never changes
        // mMergeUnit itself.
        MergeUnit temp = mMergeUnit.copy();
        if (mCheckBox.isChecked()) {
            for (MergeItem item : temp.mergeItems) {
                if (!item.isIntroOrOutro()) {
                    item.filterInfo = mMergeItem.filterInfo;
                }
            }
        } else {
            // With the box unchecked, only the edited item's entry in the copy is replaced.
            temp.updateItem(mMergeItem);
        }
        mPreviewHelper.setSource("function_split");
        mPreviewHelper.setPreviewTask(temp, 0, 10, this);
        mPreviewHelper.preview();
    }

    private void prepareData() {
    }

    @Override
    public View getView() {
        return this;
    }

    public interface IFilterToolCallback {
        void onDismiss();
        void onConfirm(MergeUnit unit, MergeItem item, boolean isApplyAll);
    }
}
