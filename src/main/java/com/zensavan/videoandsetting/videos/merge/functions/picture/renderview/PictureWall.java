/*
 * Wraps an LpPictureDecorationView that draws, moves and edits picture overlays, and tracks which
 * picture the user has selected. Pictures are added either from a snippet or centered at a default
 * scale. They are shown or hidden by id, and buildPicture reads one back into a PictureSnippetInfo
 * as fractions of the view size. Taps from the view's listener drive two states: STATE_NORMAL with
 * no selection and STATE_SELECTED with mClickedItem set, each change optionally reported to the
 * state listener. While the wall is not editable, clicks and adjustments are ignored and the
 * selection calls do nothing.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.renderview;

import android.content.Context;
import android.view.View;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.decor.LpDecorationViewWrap;
import com.zensavan.videoandsetting.videos.merge.functions.decor.LpPictureDecorationView;
import com.zensavan.videoandsetting.videos.merge.functions.decor.PictureDecorationItem;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class PictureWall {

    private static final String TAG = "PictureWall";
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SELECTED = 1;

    /**
     * Source-only marker for ints meant to hold STATE_NORMAL or STATE_SELECTED.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PictureWallState {}

    private LpPictureDecorationView mDecorsView;

    /**
     * Outgoing callbacks for removal, the edit handle, drag or scale adjustments and taps on the
     * focused picture.
     */
    public interface OnPictureClickListener {

        void onPictureRemoved(long id);

        void onPictureEditClick(long id);

        void onPictureAdjust();

        void onPictureFocused(long id);
    }

    public interface OnPictureWallStateChangedListener {
        void onStateChanged(@PictureWallState int state, long id);
    }

    @PictureWallState
    private int mState = STATE_NORMAL;
    private OnPictureClickListener mPictureClickListener;
    private OnPictureWallStateChangedListener mStateListener;
    /**
     * Gates every click, adjustment and selection change; it is toggled through setEditable.
     */
    private boolean isEditable = true;
    /**
     * The selected picture; it is set by selectPicture and cleared whenever the state returns to
     * STATE_NORMAL.
     */
    private PictureDecorationItem mClickedItem;

    public PictureWall(Context context) {
        mDecorsView = createDecor(context);
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        mPictureClickListener = listener;
    }

    /**
     * Moves to STATE_SELECTED for the current mClickedItem without notifying the listener. It
     * returns unchanged when the wall is not editable, is already selected or has no clicked item.
     */
    public void setSelectedState() {
        if (!isEditable()) {
            return;
        }
        if (mState == STATE_SELECTED || mClickedItem == null) {
            return;
        }
        setState(STATE_SELECTED, false);
    }

    /**
     * The state is stored even when the listener is not told. A change to STATE_NORMAL also clears
     * the focus and refreshes the view, and the id reported with it is -1.
     */
    private void setState(@PictureWallState int state, boolean notifyStateListener) {
        long id = -1;
        if (state == STATE_NORMAL) {
            mClickedItem = null;
            mDecorsView.setFocusedItem((PictureDecorationItem) null);
            mDecorsView.refresh();
        } else if (state == STATE_SELECTED && mClickedItem != null) {
            id = mClickedItem.getId();
        }
        mState = state;
        if (mStateListener != null && notifyStateListener) {
            mStateListener.onStateChanged(state, id);
        }
    }

    /**
     * Builds the decoration view and maps its touch targets to actions. The left-top close handle
     * removes the picture, the right-top handle asks for an edit and the right-bottom handle
     * scales it.
     */
    private LpPictureDecorationView createDecor(Context context) {
        LpPictureDecorationView picDecorView = new LpPictureDecorationView(context);
        picDecorView.setListener(new LpDecorationViewWrap.Listener<PictureDecorationItem>() {
            @Override
            public void onFocusedChanged(PictureDecorationItem newItem,
                    PictureDecorationItem lastItem) {
                // Focus changes are only logged here; selection is handled in onClick.
                if (!isEditable()) {
                    RecorderLog.logError(TAG, "the picture wall is not editable!!");
                }
            }

            @Override
            public void onClick(PictureDecorationItem item, LpDecorationViewWrap.Target target) {
                if (item == null) {
                    RecorderLog.logError(TAG, "the item is null");
                    return;
                }
                if (!isEditable()) {
                    RecorderLog.logError(TAG, "the picture wall is not editable!!");
                    return;
                }
                RecorderLog.logInfo(TAG, "clicked " + item.getId() + " target = " + target);
                switch (target) {
                    case LEFT_TOP_HANDLE:
                        removePicture(item);
                        break;
                    case RIGHT_TOP_HANDLE:
                        if (mPictureClickListener != null) {
                            mPictureClickListener.onPictureEditClick(item.getId());
                        }
                        break;

                    // A tap on the focused picture selects it from STATE_NORMAL. In
                    // STATE_SELECTED, a different picture takes the selection and the same picture
                    // releases it. onPictureFocused fires in every case.
                    case FOCUSED_ITEM:
                        if (mState == STATE_NORMAL) {
                            selectPicture(item, true);
                        } else if (mState == STATE_SELECTED) {
                            if (item != mClickedItem) {
                                selectPicture(item, true);
                            } else {
                                unSelectPicture(true);
                            }
                        }
                        if (mPictureClickListener != null) {
                            mPictureClickListener.onPictureFocused(item.getId());
                        }
                        break;
                    // A tap on empty space releases any current selection.
                    case None:
                        if (mState == STATE_SELECTED) {
                            unSelectPicture(true);
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onAdjusted(PictureDecorationItem item, LpDecorationViewWrap.Target target) {
                if (item == null) {
                    RecorderLog.logError(TAG, "the item is null");
                    return;
                }
                if (!isEditable()) {
                    RecorderLog.logError(TAG, "the picture wall is not editable!!");
                    return;
                }
                RecorderLog.logInfo(TAG, "adjust " + item.getId() + " target = " + target);
                // The adjust callback carries no id, only the fact that some picture was moved or
                // scaled.
                if (mPictureClickListener != null) {
                    mPictureClickListener.onPictureAdjust();
                }
            }
        });
        picDecorView.setLeftTopHandle(R.drawable.durec_focused_decor_handle_close,
                R.drawable.durec_focused_decor_handle_close_pressed);
        picDecorView.setRightTopHandle(R.drawable.durec_focused_decor_handle_time_edit,
                R.drawable.durec_focused_decor_handle_time_edit_pressed);
        picDecorView.setRightBottomHandle(R.drawable.durec_focused_decor_handle_scale,
                R.drawable.durec_focused_decor_handle_scale_pressed);
        return picDecorView;
    }

    public View getView() {

        return mDecorsView.getView();
    }

    /**
     * Deselect runs before the flag is cleared, because unSelectPicture returns early once the
     * wall is not editable; touch handling and handle visibility then follow the flag.
     */
    public void setEditable(boolean editable) {
        if (!editable) {
            unSelectPicture(false);
        }
        mDecorsView.setFocusHandleTouchEvent(editable);
        isEditable = editable;
        setEditMode(editable);
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * The item starts at the view's center with the view's size before it is scaled down.
     */
    public void addPicture(long id, String path) {
        PictureDecorationItem decor = new PictureDecorationItem(mDecorsView.getWidth() / 2f,
                mDecorsView.getHeight() / 2f, mDecorsView.getWidth(), mDecorsView.getHeight());
        decor.setId(id);
        decor.setPath(path);
        // The factor is the smallest of 0.8 times each view-to-item size ratio and 0.8 itself;
        // e.g. an item reporting 2000 by 500 in a 1000 by 500 view gives min(0.4, 0.8, 0.8) = 0.4.
        final float scale = Math.min(
                Math.min(0.8f * mDecorsView.getWidth() / decor.getWidth(), 0.8f * mDecorsView.getHeight() / decor.getHeight()),
                0.8f);
        decor.scale(scale);
        mDecorsView.addDecor(decor);
        // A newly added picture becomes the focused item.
        mDecorsView.setFocusedItem(decor);
    }

    public void addPicture(PictureSnippetInfo pictureSnippetInfo) {
        if (pictureSnippetInfo == null) {
            return;
        }
        // Fractions are turned into pixels using the view's current size, so the view needs its
        // final dimensions before this is called.
        PictureDecorationItem decor = new PictureDecorationItem(pictureSnippetInfo.centerX * mDecorsView.getWidth(),
                pictureSnippetInfo.centerY * mDecorsView.getHeight(), mDecorsView.getWidth(), mDecorsView.getHeight());
        decor.setId(pictureSnippetInfo.id);
        decor.setPath(pictureSnippetInfo.path);
        decor.setX(pictureSnippetInfo.centerX * mDecorsView.getWidth());
        decor.setY(pictureSnippetInfo.centerY * mDecorsView.getHeight());
        final float itemWidth = pictureSnippetInfo.width * mDecorsView.getWidth();
        // e.g. width 0.25 in an 800-pixel view gives 200 pixels, and aspectRatio 4/3 makes the
        // height 150.
        decor.setPictureSize(itemWidth, itemWidth / pictureSnippetInfo.aspectRatio);
        decor.setRotate(pictureSnippetInfo.rotate);
        mDecorsView.addDecor(decor);
        mDecorsView.setFocusedItem(decor);
    }

    public void removePicture(long id) {
        // If the removed picture is the selected one, the selection is released first with a
        // notification, and then the removal is reported.
        PictureDecorationItem item = mDecorsView.findDecor(id);
        if (item == mClickedItem) {
            unSelectPicture(true);
        }
        mDecorsView.removeDecor(id);
        if (mPictureClickListener != null) {
            mPictureClickListener.onPictureRemoved(id);
        }
    }

    public void removePicture(PictureDecorationItem decor) {
        if (decor != null) {
            removePicture(decor.getId());
        }
    }

    /**
     * The ids are handed to displayItems as they are; a null list is ignored.
     */
    public void displayPicture(List<Long> stickerIds) {
        if (null == stickerIds) {
            return;
        }
        mDecorsView.displayItems(stickerIds);
    }

    /**
     * Returns false when the wall is not editable or no picture has this id.
     */
    public boolean selectPicture(long id, boolean notifyStateListener) {
        PictureDecorationItem item = mDecorsView.findDecor(id);
        return selectPicture(item, notifyStateListener);
    }

    private boolean selectPicture(PictureDecorationItem item, boolean notifyStateListener) {
        if (!isEditable() || item == null) {
            return false;
        }
        mClickedItem = item;
        mDecorsView.setFocusedItem(item);
        setState(STATE_SELECTED, notifyStateListener);
        return true;
    }

    public void unSelectPicture(boolean notifyStateListener) {
        if (!isEditable()) {
            return;
        }
        setState(STATE_NORMAL, notifyStateListener);
    }

    public void clearPictures() {
        mDecorsView.clearDecors();
    }

    public void showPicture(long id) {
        mDecorsView.setVisible(id, true);
    }

    /**
     * Focuses the picture in the view without changing mState or mClickedItem.
     */
    public void activePicture(long id) {
        mDecorsView.setFocusedItem(id);
    }

    public void hidePicture(long id) {
        mDecorsView.setVisible(id, false);
    }

    /**
     * Inverse of addPicture(PictureSnippetInfo): pixels become fractions, e.g. a center x of 400
     * in an 800-wide view gives centerX 0.5. trackIndex, startTime, endTime and pictureName are
     * left as they were.
     */
    public void buildPicture(long id, PictureSnippetInfo info) {
        if (info == null) {
            return;
        }
        PictureDecorationItem item = mDecorsView.findDecor(id);
        if (item == null) {
            return;
        }
        info.id = id;
        int width = mDecorsView.getWidth();
        int height = mDecorsView.getHeight();
        info.centerX = item.getX() / width;
        info.centerY = item.getY() / height;
        info.width = item.getPictureWidth() / width;
        // Float division, so a 200 by 150 picture gives an aspectRatio of about 1.333.
        info.aspectRatio = item.getPictureWidth() / item.getPictureHeight();
        info.rotate = item.getRotate();
        info.path = item.getPath();
    }

    public String getPicture(long id) {
        PictureDecorationItem item = mDecorsView.findDecor(id);
        if (item != null) {
            return item.getPath();
        }
        return null;
    }

    /**
     * Only toggles the handles; isEditable and touch handling are left unchanged.
     */
    public void setEditMode(boolean showHandle) {
        mDecorsView.setShowHandle(showHandle);
    }

    public void setOnStateChangedListener(OnPictureWallStateChangedListener listener) {
        mStateListener = listener;
    }

}
