/*
 * Editing toolbar for one mosaic snippet, with two tabs: a duration page holding start and end
 * time pickers, and a texture page with blur, square and hexagon style icons. Picker changes,
 * style clicks, close and confirm are forwarded to the registered ISubtitleToolboxCallback, and
 * picker changes also refresh the duration label. Callers set the callback, call prepareTimePicker
 * with the snippet piece and the allowed range, and may sync the icons with
 * selectIconByMosaicStyle. Clicks on close, confirm or a style icon call the callback without a
 * null check, so it must be set first.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.Piece;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.TimePickerView;
import com.zensavan.videoandsetting.view.LpTabLayout;
import com.pelvalix.recorder.media.effect.blur.BlurShape;

public class MosaicToolbar extends ConstraintLayout implements View.OnClickListener {
    /**
     * Tab positions; initView adds the tabs in this order, so these indexes match Tab.getPosition.
     */
    public static final int INDEX_DURATION = 0;
    public static final int INDEX_TEXTURE = 1;

    private static final String TAG = "msctlbr";

    private ISubtitleToolboxCallback mCallback;
    private Context mContext;

    private View mEditorToolBarCloseBtn;
    private View mEditorToolBarConfirmBtn;
    private LpTabLayout mTabLayout;

    private ViewGroup mDurationContainer;
    private ConstraintLayout mMosaicTextureContainer;

    private TimePickerView mStartTimePicker;
    private TimePickerView mEndTimePicker;
    private TextView mEditorDurationTv;

    private ImageView mTextureBlur;
    private ImageView mTextureSquare;
    private ImageView mTextureHexagon;


    public MosaicToolbar(Context context) {
        this(context, null);
    }

    public MosaicToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();

    }

    private void initView() {
        View.inflate(mContext, R.layout.durec_video_edit_mosaic_editor_view, this);
        mEditorToolBarCloseBtn = findViewById(R.id.durec_mosaic_editor_tool_bar_close_icon);
        mEditorToolBarConfirmBtn = findViewById(R.id.durec_mosaic_editor_tool_bar_confirm_icon);
        mTabLayout = findViewById(R.id.durec_mosaic_editor_tool_bar_tab_layout);
        mMosaicTextureContainer = findViewById(R.id.durec_mosaic_editor_mosaic_texture);
        mDurationContainer = findViewById(R.id.durec_mosaic_editor_duration);
        mStartTimePicker = findViewById(R.id.mosaic_editor_start_time_picker);
        mEndTimePicker = findViewById(R.id.mosaic_editor_end_time_picker);
        mEditorDurationTv = findViewById(R.id.mosaic_editor_duration);
        mTextureBlur = findViewById(R.id.mosaic_edit_texture_blur);
        mTextureSquare = findViewById(R.id.mosaic_edit_texture_square);
        mTextureHexagon = findViewById(R.id.mosaic_edit_texture_hexagon);

        mEditorToolBarCloseBtn.setOnClickListener(this);
        mEditorToolBarConfirmBtn.setOnClickListener(this);
        mTextureBlur.setOnClickListener(this);
        mTextureSquare.setOnClickListener(this);
        mTextureHexagon.setOnClickListener(this);
        // Exactly two tabs: position 0 gets the duration label and the other position gets the
        // texture label.
        for (int i = 0; i < 2; i++) {
            TabLayout.Tab newTab = mTabLayout.newTab();
            if (i == INDEX_DURATION) {
                newTab.setText(R.string.durec_common_duration);
            } else {
                newTab.setText(R.string.durec_common_texture);
            }
            mTabLayout.addTab(newTab);
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == INDEX_DURATION) {
                    showDuration();
                } else {
                    showTexture();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Reports the new start time first, then recomputes the duration label from both pickers.
        mStartTimePicker.setOnTimeChangedListener(() -> {
            if (mCallback != null) {
                mCallback.onStartTimeChanged(mStartTimePicker.getTime());
            }

            changeDurationWhenTimePickerChange();
        });

        mEndTimePicker.setOnTimeChangedListener(() -> {
            if (mCallback != null) {
                mCallback.onEndTimeChanged(mEndTimePicker.getTime());
            }

            changeDurationWhenTimePickerChange();
        });

    }

    private void changeDurationWhenTimePickerChange() {
        long editorDuration = getEditorDurationMs();
        // Converts milliseconds to seconds as a float, so 2500 gives 2.5s.
        mEditorDurationTv.setText(editorDuration * 1.0f / 100 / 10 + "s");
        // Red flags a zero or negative span, where the end time is not after the start time.
        if (editorDuration <= 0) {
            mEditorDurationTv.setTextColor(Color.RED);
        } else {
            mEditorDurationTv.setTextColor(Color.BLACK);
        }
    }

    /**
     * Plain difference of end minus start, negative when the pickers are crossed.
     */
    private long getEditorDurationMs() {
        return mEndTimePicker.getTime() - mStartTimePicker.getTime();
    }

    @Override
    public void onClick(View v) {
        if (v == mEditorToolBarCloseBtn) {
            onEditorCloseBtnClicked();
        } else if (v == mEditorToolBarConfirmBtn) {
            onEditorConfirmBtnClicked();
        } else if (v == mTextureBlur) {
            onMosaicStyleClicked(v);
        } else if (v == mTextureSquare) {
            onMosaicStyleClicked(v);
        } else if (v == mTextureHexagon) {
            onMosaicStyleClicked(v);
        }
    }

    private void onEditorCloseBtnClicked() {
        mCallback.onClose();
    }

    private void onEditorConfirmBtnClicked() {
        mCallback.onConfirm();
    }

    /**
     * Maps the clicked icon's id to a blur shape, with BLUR as the fallback, and updates the icon
     * selection; the callback is notified even when that style was already selected.
     */
    private void onMosaicStyleClicked(View v) {
        int id = v.getId();
        BlurShape blurShape;
        if (id == R.id.mosaic_edit_texture_square) {
            selectSquare();
            blurShape = BlurShape.RECT;
        } else if (id == R.id.mosaic_edit_texture_blur) {
            selectBlur();
            blurShape = BlurShape.BLUR;
        } else if (id == R.id.mosaic_edit_texture_hexagon) {
            selectHexagon();
            blurShape = BlurShape.HEXAGON;
        } else {
            blurShape = BlurShape.BLUR;
        }
        mCallback.onStyleChange(blurShape);

    }

    private void selectBlur() {
        // Each select method leaves only its own icon selected, and does nothing when that icon
        // already is selected.
        if (mTextureBlur.isSelected()) {
            return;
        }

        mTextureSquare.setSelected(false);
        mTextureBlur.setSelected(true);
        mTextureHexagon.setSelected(false);
    }

    private void selectSquare() {
        if (mTextureSquare.isSelected()) {
            return;
        }

        mTextureSquare.setSelected(true);
        mTextureBlur.setSelected(false);
        mTextureHexagon.setSelected(false);
    }

    private void selectHexagon() {
        if (mTextureHexagon.isSelected()) {
            return;
        }

        mTextureSquare.setSelected(false);
        mTextureBlur.setSelected(false);
        mTextureHexagon.setSelected(true);
    }

    /**
     * Updates only the icon highlight and does not notify the callback, so it can sync the toolbar
     * to an existing snippet's style; null is ignored and unlisted shapes fall back to blur.
     */
    public void selectIconByMosaicStyle(BlurShape blurShape) {
        if (blurShape == null) {
            return;
        }
        switch (blurShape) {
            case BLUR:
                selectBlur();
                break;
            case RECT:
                selectSquare();
                break;
            case HEXAGON:
                selectHexagon();
                break;
            default:
                selectBlur();
                break;
        }
    }

    public long getStartTime() {
        return mStartTimePicker.getTime();
    }

    public long getEndTime() {
        return mEndTimePicker.getTime();
    }

    private void showTexture() {
        // INVISIBLE rather than GONE keeps the hidden page's layout space.
        mMosaicTextureContainer.setVisibility(VISIBLE);
        mDurationContainer.setVisibility(INVISIBLE);
    }

    private void showDuration() {
        mMosaicTextureContainer.setVisibility(INVISIBLE);
        mDurationContainer.setVisibility(VISIBLE);
    }

    public void setCallback(ISubtitleToolboxCallback callback) {
        mCallback = callback;
    }

    public void prepareTimePicker(
            Piece currentPiece,
            Pair<Long, Long> start_end_time_range) {
        // Truncates the piece's times to a multiple of 100 ms before passing them as initial
        // values, e.g. 1234 becomes 1200; both pickers get the same allowed range.
        long start = (currentPiece.getStartTime() / 100) * 100;
        long end = (currentPiece.getEndTime() / 100) * 100;
        mStartTimePicker.setRange(start_end_time_range.first,
                start_end_time_range.second,
                start
        );
        mEndTimePicker.setRange(
                start_end_time_range.first,
                start_end_time_range.second,
                end
        );

        // Refreshes the duration label from the newly set picker values.
        changeDurationWhenTimePickerChange();
    }


    /**
     * Callback for the toolbar's close, confirm, time and style events; time values are passed
     * exactly as the pickers return them.
     */
    public interface ISubtitleToolboxCallback {
        void onClose();

        void onConfirm();

        void onStartTimeChanged(long newStartTime);

        void onEndTimeChanged(long newEndTime);

        void onStyleChange(BlurShape blurShape);
    }
}
