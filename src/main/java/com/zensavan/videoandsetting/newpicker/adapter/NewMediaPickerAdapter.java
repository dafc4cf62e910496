/*
 * Shows a grid of media to pick from and keeps an ordered list of the user's picks. Each item's
 * data type chooses one of three holders, and every holder gets an anonymous callback that sends
 * taps to onItemClickImpl and asks for the item's position in the pick list. A tap is checked
 * against the max count, offered to the outside IPickerMediaCallback for approval, then applied,
 * after which every row is rebound so the pick numbers stay in order. The outside callback must be
 * set through setIPickerMediaCallback before the first tap.
 */
package com.zensavan.videoandsetting.newpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.newpicker.adapter.holder.PickerImageHolder;
import com.zensavan.videoandsetting.newpicker.adapter.holder.PickerVideoAndImageHolder;
import com.zensavan.videoandsetting.newpicker.adapter.holder.PickerVideoHolder;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

import java.util.ArrayList;

public class NewMediaPickerAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<NewPickerInfo> mPickerInfos;
    /**
     * Picks in tap order; stays null until the first tap, so holders read -1 for every item until
     * then.
     */
    private ArrayList<NewPickerInfo> mSelectedPickerInfos;
    private IPickerMediaCallback mPickerCallback;
    private Size mThumbSize;
    private boolean mIsSingleSelect;
    /**
     * -1 means no limit; 0 or any other negative value blocks every new pick, because the size
     * check passes at once.
     */
    private int mMaxCount;

    public NewMediaPickerAdapter(Context context, ArrayList<NewPickerInfo> pickerInfos, Size thumbSize, boolean isSingleSelect, int maxCount) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mPickerInfos = pickerInfos;
        this.mThumbSize = thumbSize;
        this.mIsSingleSelect = isSingleSelect;
        this.mMaxCount = maxCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1: image, 2: video and image, otherwise video
        if (viewType == 1) {
            View view = this.mLayoutInflater.inflate(R.layout.durec_media_picker_image_item, parent, false);
            // The same callback body is repeated for all three holder types; getSelectedIndex uses
            // ArrayList.indexOf, so items are matched by NewPickerInfo equals.
            PickerImageHolder imageHolder = new PickerImageHolder(view, this.mThumbSize, new IPickerVideoCallback() {
                @Override
                public boolean onItemClick(NewPickerInfo info) {
                    return onItemClickImpl(info);
                }

                @Override
                public int getSelectedIndex(NewPickerInfo info) {
                    return mSelectedPickerInfos == null ? -1 : mSelectedPickerInfos.indexOf(info);
                }
            });
            return imageHolder;
        } else if (viewType == 2) {
            View view = this.mLayoutInflater.inflate(R.layout.durec_media_picker_video_item, parent, false);
            PickerVideoAndImageHolder videoAndImageHolder = new PickerVideoAndImageHolder(view, this.mThumbSize, new IPickerVideoCallback() {
                @Override
                public boolean onItemClick(NewPickerInfo info) {
                    return onItemClickImpl(info);
                }

                @Override
                public int getSelectedIndex(NewPickerInfo info) {
                    return mSelectedPickerInfos == null ? -1 : mSelectedPickerInfos.indexOf(info);
                }
            });
            return videoAndImageHolder;
        } else {
            View view = this.mLayoutInflater.inflate(R.layout.durec_media_picker_video_item, parent, false);
            PickerVideoHolder videoHolder = new PickerVideoHolder(view, this.mThumbSize, new IPickerVideoCallback() {
                @Override
                public boolean onItemClick(NewPickerInfo info) {
                    return onItemClickImpl(info);
                }

                @Override
                public int getSelectedIndex(NewPickerInfo info) {
                    return mSelectedPickerInfos == null ? -1 : mSelectedPickerInfos.indexOf(info);
                }
            });
            return videoHolder;
        }
    }

    /**
     * Toggles info in the pick list and returns whether anything changed. Example with max 3 and
     * three items picked: tapping a fourth returns false at the limit check, while tapping one of
     * the three skips that check and removes it. The outside callback sees the list before the
     * change along with the new state, and a false answer leaves everything as it was.
     */
    private boolean onItemClickImpl(NewPickerInfo info) {
        if (mSelectedPickerInfos == null) {
            mSelectedPickerInfos = new ArrayList<>();
        }
        boolean isSelected = mSelectedPickerInfos.contains(info);
        // maxCount = -1 ,无限制，大于0则要判断
        if (!isSelected && mMaxCount != -1 && mSelectedPickerInfos.size() >= mMaxCount) {
            return false;
        }
        // There is no null check here, so setIPickerMediaCallback must have been called before any
        // tap.
        boolean ok = mPickerCallback.onPickerSelected(mSelectedPickerInfos, info, !isSelected);
        if (!ok) {
            return false;
        }
        if (isSelected) {
            mSelectedPickerInfos.remove(info);
        } else {
            mSelectedPickerInfos.add(info);
        }
        // Rebinds every row, not just the tapped one, because removing a pick shifts the numbers
        // of all later picks: with A, B, C shown as 1, 2, 3, removing A turns B into 1 and C into
        // 2.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is the item's data type, so each cast below matches the holder built for
        // that type in onCreateViewHolder.
        int dataType = getItemViewType(position);
        if (dataType == 0) {
            PickerVideoHolder videoHolder = (PickerVideoHolder) holder;
            videoHolder.onBindView(this.mPickerInfos.get(position), mIsSingleSelect);
        } else if (dataType == 1) {
            PickerImageHolder imageHolder = (PickerImageHolder) holder;
            // Image rows take no single-select flag, so their number badge shows in both modes.
            imageHolder.onBindView(this.mPickerInfos.get(position));
        } else if (dataType == 2) {
            PickerVideoAndImageHolder videoAndImgHolder = (PickerVideoAndImageHolder) holder;
            videoAndImgHolder.onBindView(this.mPickerInfos.get(position), mIsSingleSelect);
        }
    }

    @Override
    public int getItemCount() {
        return this.mPickerInfos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mPickerInfos.get(position).getDataType();
    }

    /**
     * Returns the adapter's own list, not a copy, and null if nothing was ever tapped.
     */
    public ArrayList<NewPickerInfo> getSelectedInfos() {
        return mSelectedPickerInfos;
    }

    /**
     * Handed by the adapter to each holder: onItemClick runs a toggle, and getSelectedIndex gives
     * a zero-based position or -1.
     */
    public interface IPickerVideoCallback {
        boolean onItemClick(NewPickerInfo info);
        int getSelectedIndex(NewPickerInfo info);
    }

    public void setIPickerMediaCallback(IPickerMediaCallback callback) {
        this.mPickerCallback = callback;
    }

    /**
     * Lets the owner veto each toggle; isSelected is the state the item would move to.
     */
    public interface IPickerMediaCallback {
        boolean onPickerSelected(ArrayList<NewPickerInfo> selectedPickerInfos, NewPickerInfo pickerInfo, boolean isSelected);
    }
}
