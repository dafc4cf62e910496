/*
 * Wraps a decoration overlay view and a color/font picker so captions can be placed, selected,
 * edited and removed by id. The wall tracks one clicked item and a state among normal, selected
 * and edit. Touch callbacks from the overlay drive select, unselect, delete and edit, and they are
 * ignored while the wall is not editable. Picker changes apply to the clicked item, refresh the
 * overlay and are forwarded to an optional change listener. Positions and text size are kept in
 * records as fractions of the overlay's width and height, so the overlay needs its real size
 * before records are converted in either direction.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;
import com.zensavan.videoandsetting.videos.merge.functions.decor.LpCaptionDecorationView;
import com.zensavan.videoandsetting.videos.merge.functions.decor.LpDecorationViewWrap;
import com.zensavan.videoandsetting.videos.merge.functions.decor.TextDecorationItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 对装饰墙decorationWall的一层封装，为字幕模块提供接口
 * <p>
 * 
 */
public class CaptionWall implements CaptionInterface<SubtitleSnippetInfo> {
    private static final String TAG = "CaptionWall";
    /**
     * 正常状态
     */
    public static final int STATE_NORMAL = 0;
    /**
     * 选中状态
     */
    public static final int STATE_SELECTED = 1;
    /**
     * 编辑状态
     */
    public static final int STATE_EDIT = 2;

    /**
     * Overlay that holds and draws every caption item; all lookups by id go through it.
     */
    private LpCaptionDecorationView mDecorsView;

    /**
     * Color and font picker; its callbacks act on the clicked item.
     */
    private DuCaptionPicker mCaptionPicker;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptionWallState {}

    /**
     * Current interaction state; only setState writes it.
     */
    private int mState = STATE_NORMAL;

    /**
     * 点击事件的监听器
     *
     */
    public interface OnCaptionClickListener {
        /**
         * 点击移除某个装饰items时触发
         *
         * @param id
         */
        void onRemoveCaption(long id);

        /**
         * 点击改变某个装饰items时触发
         *
         * @param id
         */
        void onChangeCaption(long id);

    }

    /**
     * Told when a caption is removed or its focused item is tapped.
     */
    private OnCaptionClickListener mCaptionClickListener;

    public void setOnCaptionClickListener(OnCaptionClickListener listener) {
        mCaptionClickListener = listener;
    }

    /**
     * 状态改变的监听器
     *
     */
    public interface OnCaptionWallStateChangedListener {
        void onStateChanged(int newState, long captionId);
    }

    /**
     * Called only for state changes requested with internal set to true.
     */
    private OnCaptionWallStateChangedListener mStateListener;

    /**
     * 获得响应的DecorationItem实例
     * 
     */
    private TextDecorationItem mClickedItem;

    /**
     * Starts true, so a new wall accepts touches until setEditable(false) is called.
     */
    private boolean isEditable = true;

    /**
     * 构造器
     * 
     * @param context
     */
    public CaptionWall(Context context) {
        // 初始化decorationWall
        mDecorsView = createDecor(context);
        mCaptionPicker = new DuCaptionPicker(context);
        // Picker changes take effect only while a caption is clicked; with none, they are dropped
        // and not forwarded.
        mCaptionPicker.setCaptionChangeListener(new DuCaptionPicker.OnCaptionChangeListener() {
            @Override
            public void onColorChange(int newColor) {
                if (mClickedItem != null) {
                    mClickedItem.setTextColor(newColor);
                    mDecorsView.refresh();
                    // The outside listener hears of the change only after the item and the overlay
                    // are updated.
                    if (mCaptionChangeListener != null) {
                        mCaptionChangeListener.onColorChange(newColor);
                    }
                }
            }

            @Override
            public void onFontChange(CaptionTypefaceWrapper wrapper) {
                if (mClickedItem != null) {
                    mClickedItem.setTypeFace(wrapper);
                    mDecorsView.refresh();
                    if (mCaptionChangeListener != null) {
                        mCaptionChangeListener.onFontChange(wrapper);
                    }
                }
            }
        });
    }

    /**
     * 根据containerView，将覆盖层添加到containerView中
     * 
     * @param container
     */
    public void attachDecorsView(ViewGroup container) {
        mDecorsView.attachTo(container);
    }

    public void detachDecorsView(ViewGroup container) {
        mDecorsView.detachFrom(container);
    }

    public View getView() {
        return mDecorsView.getView();
    }

    public void attachColorView(ViewGroup container) {
        mCaptionPicker.attachTo(container);
    }

    public void detachColorView(ViewGroup container) {
        mCaptionPicker.detachFrom(container);
    }

    /**
     * 设置选中状态
     */
    public void setSelectedState() {
        // Acts only when a caption is clicked and the wall is not already selected, and it does
        // not notify the state listener.
        if (mState != STATE_SELECTED && mClickedItem != null) {
            setState(STATE_SELECTED, false);
        }
    }

    private void setState(@CaptionWallState int state, boolean internal) {
        // Moving to normal drops the clicked item and the overlay focus. Selected shows the
        // right-top edit handle, and edit hides it. The reported id is the clicked item's id, or
        // -1 when none exists, so normal always reports -1. The listener fires whenever internal
        // is true, even if the state did not change.
        long id = -1;
        if (state == STATE_NORMAL) {
            mClickedItem = null;
            mDecorsView.setFocusedItem(null);
            mDecorsView.refresh();
        } else if (state == STATE_SELECTED) {
            id = mClickedItem != null ? mClickedItem.getId() : -1;
            mDecorsView.setRightTopHandleVisibility(true);
        } else if (state == STATE_EDIT) {
            id = mClickedItem != null ? mClickedItem.getId() : -1;
            mDecorsView.setRightTopHandleVisibility(false);
        }

        mState = state;
        if (mStateListener != null && internal) {
            mStateListener.onStateChanged(mState, id);
        }

    }

    /**
     * Builds the overlay, routes its touch callbacks to this wall's caption operations, and gives
     * each handle a normal and a pressed drawable.
     */
    private LpCaptionDecorationView createDecor(Context context) {
        LpCaptionDecorationView decor = new LpCaptionDecorationView(context);
        final LpDecorationViewWrap.Listener<TextDecorationItem> listener =
            new LpDecorationViewWrap.Listener<TextDecorationItem>() {

                @Override
                public void onAdjusted(TextDecorationItem item, LpDecorationViewWrap.Target target) {
                    // A null item is logged and ignored before any other check.
                    if (item == null) {
                        RecorderLog.logError(TAG, "the item is null");
                        return;
                    }
                    if (!isEditable()) {
                        RecorderLog.logError(TAG, "the caption wall is not editable!!");
                        return;
                    }
                    RecorderLog.logInfo(TAG, "adjust " + item.getId() + " target = " + target);
                    // Only a scale adjustment is reported; other targets are logged and nothing
                    // else happens.
                    switch (target) {
                        case SCALE_HANDLE: {
                            // scale
                            SubtitleReporter.reportSubtitleItemZoom();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                @Override
                public void onClick(TextDecorationItem item, LpDecorationViewWrap.Target target) {
                    // While the wall is not editable, taps on handles, items and empty space are
                    // all ignored.
                    if (!isEditable()) {
                        RecorderLog.logError(TAG, "the caption wall is not editable!!");
                        return;
                    }
                    switch (target) {
                        case LEFT_TOP_HANDLE: {
                            // 点击删除操作
                            removeCaption(item);
                            break;
                        }
                        case RIGHT_TOP_HANDLE: {
                            // 点击修改操作
                            editCaption(item, true);
                            SubtitleReporter.reportSubtitleItemEditClick();
                            break;
                        }
                        case FOCUSED_ITEM: {
                            // A tap on the focused item toggles selection. From normal it selects
                            // the item. From selected it selects a different item, or unselects
                            // the same one. In edit state nothing changes. The change listener is
                            // told in every state, edit included.
                            if (mState == STATE_NORMAL) {
                                selectCaption(item, true);
                                SubtitleReporter.reportSubtitleItemSelect("video_area");
                            } else if (mState == STATE_SELECTED) {
                                if (item != mClickedItem) {
                                    selectCaption(item, true);
                                    SubtitleReporter.reportSubtitleItemSelect("video_area");
                                } else {
                                    unSelectCaption(true);
                                }
                            }
                            if (mCaptionClickListener != null) {
                                mCaptionClickListener.onChangeCaption(item.getId());
                            }
                            break;
                        }
                        case None: {
                            // A tap on empty space only leaves the selected state; edit state is
                            // kept.
                            if (mState == STATE_SELECTED) {
                                unSelectCaption(true);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                @Override
                public void onFocusedChanged(TextDecorationItem newFocusedItem,
                                             TextDecorationItem lastFocusedItem) {
                    // Focus moves are only logged when the wall is not editable; otherwise they
                    // are not acted on here.
                    if (!isEditable()) {
                        RecorderLog.logError(TAG, "the caption wall is not editable!!");
                        return;
                    }
                }
            };

        decor.setListener(listener);
        // left top handle: delete
        // right top handle: modify
        // right bottom handle: scale
        decor.setLeftTopHandle(R.drawable.durec_focused_decor_handle_close,
            R.drawable.durec_focused_decor_handle_close_pressed);
        decor.setRightTopHandle(R.drawable.durec_caption_edit_icon_normal,
            R.drawable.durec_caption_edit_icon_clicked);
        decor.setRightBottomHandle(R.drawable.durec_focused_decor_handle_scale,
            R.drawable.durec_focused_decor_handle_scale_pressed);
        return decor;
    }

    /**
     * 作为对外提供的接口，对于外层字幕界面来说可触控
     * 
     * @param editable
     */
    public void setEditable(boolean editable) {
        // Disabling also unselects without notifying, so no caption stays focused. The overlay's
        // focus-handle touch handling follows the same flag.
        isEditable = editable;
        if (!editable) {
            unSelectCaption(false);
        }
        mDecorsView.setFocusHandleTouchEvent(editable);
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void showColorTypeface() {
        // Opens the picker preset with the clicked item's color and font name; nothing happens
        // when no caption is clicked.
        if (mClickedItem != null) {
            mCaptionPicker.show(mClickedItem.getTextColor(), mClickedItem.getTypefaceWrapper().name);
        }
    }

    /**
     * =============================以下是CaptionInterface方法实现=======================
     */

    /**
     * 添加字幕
     * 
     * @param id
     * @param text
     */
    @Override
    public void addCaption(long id, String text) {
        // SUPPRESS CHECKSTYLE 魔数
        TextDecorationItem lastItem = mDecorsView.getFocusedItem();
        TextDecorationItem newItem;
        // With no focused item, the new caption sits at the overlay's centre in white with the
        // picker's default font; a 1080x720 overlay gives (540, 360). Otherwise it copies the
        // focused item and is made visible, and the picker's font name is synced to the copied
        // font. Either way the new item becomes focused and clicked, without a state change.
        if (lastItem == null) {
            newItem = new TextDecorationItem(mDecorsView.getWidth() / 2, mDecorsView.getHeight() / 2);
            newItem.setId(id);
            newItem.setText(text);
            newItem.setTextColor(Color.WHITE);
            newItem.setTypeFace(mCaptionPicker.getDefaultTypefaceWrapper());
        } else {
            newItem = new TextDecorationItem(lastItem);
            newItem.setId(id);
            newItem.setText(text);
            // 设置新字幕可见
            newItem.setVisible(true);
            if (lastItem.getTypefaceWrapper() != null) {
                mCaptionPicker.setTypefaceName(lastItem.getTypefaceWrapper().name);
            }
        }
        mDecorsView.addDecor(newItem);
        mDecorsView.setFocusedItem(newItem);
        mClickedItem = newItem;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void addCaption(SubtitleSnippetInfo info) {
        // A null record is ignored.
        if (info == null) {
            return;
        }
        // Converts the record's fractional geometry to pixels. With centerX 0.5 and centerY 0.25
        // on a 1000x400 overlay, the item lands at (500, 100), and textSize 0.05 becomes 50. The
        // item becomes focused and clicked, so after a batch of adds the last one is current.
        TextDecorationItem item = new TextDecorationItem((int) (info.centerX * mDecorsView.getWidth()),
            (int) (info.centerY * mDecorsView.getHeight()));
        item.setId(info.id);
        item.setText(info.text);
        item.setTextColor(info.textColor);
        item.setTypeFace(info.typefaceWrapper);
        item.setTextSize(info.textSize * mDecorsView.getWidth(), false);
        item.setX(info.centerX * mDecorsView.getWidth());
        item.setY(info.centerY * mDecorsView.getHeight());
        item.setRotate(info.rotate);
        mDecorsView.addDecor(item);
        mDecorsView.setFocusedItem(item);
        mClickedItem = item;
    }

    /**
     * 修改字幕内容
     * 
     * @param id
     * @param text
     */
    @Override
    public void changeCaption(long id, String text) {
        TextDecorationItem item = mDecorsView.findDecor(id);
        // Only a real text change on an existing id updates the item; the overlay may reposition
        // it to fit, then redraws.
        if (item != null && !TextUtils.equals(text, item.getText())) {
            item.setText(text);
            mDecorsView.adjustDecorPosIfNecessary(item);
            mDecorsView.refresh();
        }
    }

    /**
     * 清除所有字幕
     */
    public void clearCaptions() {
        // The clicked caption is released and the state returns to normal without notifying.
        unSelectCaption(false);
        // Unselecting first means the clicked item never points at a decoration that has been
        // cleared.
        mDecorsView.clearDecors();
    }

    /**
     * 通过id删除decoration
     * 
     * @param id
     */
    @Override
    public void removeCaption(long id) {
        TextDecorationItem item = mDecorsView.findDecor(id);
        // 如果删除的是被点击的字幕，则选择状态被关闭
        if (item == mClickedItem) {
            unSelectCaption(true);
        }
        // The overlay removal and the click listener run whether or not the id was found. When no
        // caption is clicked, an unknown id compares null to null, so the wall is still unselected
        // with notification.
        mDecorsView.removeDecor(id);
        if (mCaptionClickListener != null) {
            mCaptionClickListener.onRemoveCaption(id);
        }
    }

    /**
     * Used by the delete handle; a null item is ignored.
     */
    public void removeCaption(TextDecorationItem item) {
        if (item != null) {
            removeCaption(item.getId());
        }
    }

    /**
     * 显示指定id的字幕
     * 
     * @param ids
     */
    public void displayCaptions(List<Long> ids) {
        // A null list is ignored; any other list is passed to the overlay as it is.
        if (ids == null) {
            return;
        }
        mDecorsView.displayItems(ids);
    }

    /**
     * 通过id显示字幕item
     * 
     * @param id
     */
    @Override
    public void showCaption(long id) {
        // Changes visibility only; selection and state are untouched.
        mDecorsView.setVisible(id, true);
    }

    /**
     * 通过id隐藏字幕item
     * 
     * @param id
     */
    @Override
    public void hideCaption(long id) {
        mDecorsView.setVisible(id, false);
    }

    /**
     * 更新字幕数据
     * 
     * @param id
     * @param info
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void buildCaption(long id, SubtitleSnippetInfo info) {
        if (info == null) {
            return;
        }
        // Nothing is written when the record is null or the id is unknown.
        TextDecorationItem item = mDecorsView.findDecor(id);
        if (item == null) {
            return;
        }
        // The record takes the given id, overwriting any id it held.
        info.id = id;
        // Position and text size are divided by the overlay's width and height, the inverse of
        // addCaption(SubtitleSnippetInfo); text size is divided by width alone, matching how it
        // was scaled in.
        int wallWidth = mDecorsView.getWidth();
        int wallHeight = mDecorsView.getHeight();
        info.centerX = item.getX() / wallWidth;
        info.centerY = item.getY() / wallHeight;
        info.rotate = item.getRotate();
        info.text = item.getText();
        info.textSize = item.getTextSize() / wallWidth;
        info.textColor = item.getTextColor();
        info.typefaceWrapper = item.getTypefaceWrapper();
    }

    /**
     * 根据id获取text
     * 
     * @param id
     * @return
     */
    @Override
    public String getCaption(long id) {
        TextDecorationItem decor = mDecorsView.findDecor(id);
        if (decor != null) {
            return decor.getText();
        }
        return null;
    }

    /**
     * 通过id选中Caption
     * 
     * @param id
     * @param internal 是否通知状态监听器
     * @return
     */
    public boolean selectCaption(long id, boolean internal) {
        // Returns false and leaves the state unchanged when no caption has this id.
        return selectCaption(mDecorsView.findDecor(id), internal);
    }

    private boolean selectCaption(TextDecorationItem item, boolean internal) {
        if (item != null) {
            // 如果选中，当前状态会变成selected
            mClickedItem = item;
            mDecorsView.setFocusedItem(item);
            setState(STATE_SELECTED, internal);
            return true;
        }
        return false;
    }

    /**
     * 取消选中状态
     * 
     * @param internal
     */
    public void unSelectCaption(boolean internal) {
        // The clicked item and the overlay focus are cleared before the state becomes normal.
        setState(STATE_NORMAL, internal);
    }

    /**
     * 进入编辑界面
     * 
     * @param id id
     */
    public void editCaption(long id) {
        // Enters edit without notifying the state listener.
        editCaption(id, false);
    }

    /**
     * 进入编辑界面
     * 
     * @param id
     * @param internal 是否通知状态监听器
     */
    public void editCaption(long id, boolean internal) {
        TextDecorationItem item = mDecorsView.findDecor(id);
        editCaption(item, internal);
    }

    public void editCaption(TextDecorationItem item, boolean internal) {
        // Focuses the item and enters edit state, which hides the edit handle; a null item changes
        // nothing.
        if (item != null) {
            mClickedItem = item;
            mDecorsView.setFocusedItem(mClickedItem);
            setState(STATE_EDIT, internal);
        }
    }

    /**
     * 获取当前选中版块的caption string
     * 
     * @return
     */
    public String getCurCaptionText() {
        // Returns null when no caption is clicked.
        return mClickedItem != null ? mClickedItem.getText() : null;
    }

    /**
     * 设置当前选中版块的caption string
     * 修改选中版块的字幕内容
     * 
     * @param text
     */
    public void setCurCaptionText(String text) {
        // A null text and a missing clicked item are both ignored.
        if (mClickedItem != null) {
            if (text != null) {
                mClickedItem.setText(text);
                mDecorsView.refresh();
            }
        }
    }

    /**
     * 获取当前选中版块的color
     * 
     * @return
     */
    public int getCurCaptionColor() {
        // Falls back to white, the same color a new caption gets when nothing is focused.
        return mClickedItem != null ? mClickedItem.getTextColor() : Color.WHITE;
    }

    /**
     * 设置当前选中版块的color
     * 
     * @param color
     */
    public void setCurCaptionColor(int color) {
        if (mClickedItem != null) {
            mClickedItem.setTextColor(color);
            mDecorsView.refresh();
        }
    }

    /**
     * 获取当前选中版块的typeface
     * 
     * @return
     */
    public CaptionTypefaceWrapper getCurCaptionTypeface() {
        return mClickedItem != null ? mClickedItem.getTypefaceWrapper() : null;
    }

    /**
     * 设置当前选中版块的typeface
     * 
     * @param wrapper
     */
    public void setCurCaptionTypeface(CaptionTypefaceWrapper wrapper) {
        // Unlike setCurCaptionColor, the overlay is refreshed even when no caption is clicked.
        if (mClickedItem != null) {
            mClickedItem.setTypeFace(wrapper);
        }
        mDecorsView.refresh();
    }

    /**
     * hide or show handle(X Bt)
     * 
     * @param isV
     */
    public void setHandleVisibility(boolean isV) {
        // Passes the flag to the overlay as it is.
        mDecorsView.setShowHandle(isV);
    }

    public boolean isShowingColorPicker() {
        return mCaptionPicker.isShown();
    }

    public void closeColorPicker() {
        mCaptionPicker.hide();
    }

    public void setOnStateChangedListener(final OnCaptionWallStateChangedListener listener) {
        mStateListener = listener;
    }

    public void setOnCaptionChangeListener(final DuCaptionPicker.OnCaptionChangeListener listener) {
        mCaptionChangeListener = listener;
    }

    /**
     * Set through setOnCaptionChangeListener and read by the picker callback built in the
     * constructor; null means picker changes are not forwarded.
     */
    private DuCaptionPicker.OnCaptionChangeListener mCaptionChangeListener;
}
