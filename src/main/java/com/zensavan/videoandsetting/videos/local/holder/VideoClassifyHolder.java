/*
 * Shows the list header row with the current video category and its count, and opens a drop-down
 * list for choosing all, original or edited videos. fillData replaces the category list and sets
 * the header text from the adapter's current category. On the first tap, initClassify builds a
 * ListPopupWindow whose adapter reads the same mClassifyInfos field. Later taps refresh that
 * adapter and toggle the popup. Choosing an entry passes its classify value to the listener,
 * dismisses the popup and sends an analytics event. The divider's alpha shows whether the popup is
 * open.
 */
package com.zensavan.videoandsetting.videos.local.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.TimeFormat;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.local.VideoAdapter;
import com.zensavan.videoandsetting.videos.local.VideoReporter;
import com.zensavan.videoandsetting.videos.local.data.VideoClassifyInfo;

import java.util.ArrayList;

public class VideoClassifyHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by the header and the popup adapter, and replaced on every fillData call, so the
     * popup always reads the latest list.
     */
    private ArrayList<VideoClassifyInfo> mClassifyInfos;
    private Context mContext;
    private LayoutInflater mInflater;
    private Resources mResources;
    private PopupWindowAdapter mPopupWindowAdapter;
    private ListPopupWindow mListPopupWindow;
    private VideoAdapter mAdapter;
    private TextView mDirNameTv;
    private View mDividerView;
    private VideoAdapter.OnClassifyItemClickListener mListener;

    public VideoClassifyHolder(View view, VideoAdapter adapter, ArrayList<VideoClassifyInfo> classifyInfos) {
        super(view);
        mContext = view.getContext();
        mResources = mContext.getResources();
        mInflater = LayoutInflater.from(mContext);
        mAdapter = adapter;
        mClassifyInfos = classifyInfos;
        View dirRootView = view.findViewById(R.id.durec_list_select_dir);
        mDirNameTv = (TextView) view.findViewById(R.id.durec_list_select_dir_name);
        mDividerView = view.findViewById(R.id.durec_list_divider);
        // The divider stays transparent while the popup is closed; opening sets it to 1 and any
        // dismissal sets it back to 0.
        mDividerView.setAlpha(0f);

        dirRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup the first time, or refreshes its rows; with no category list
                // there is no popup and the tap is ignored.
                initClassify();
                if (mListPopupWindow == null) {
                    return;
                }
                if (mListPopupWindow.isShowing()) {
                    mListPopupWindow.dismiss();
                } else {
                    mListPopupWindow.show();
                    mDividerView.setAlpha(1.0f);
                }
            }
        });
    }

    public void fillData(ArrayList<VideoClassifyInfo> classifyInfos) {
        mClassifyInfos = classifyInfos;
        int count = 0;
        for (VideoClassifyInfo classifyInfo : mClassifyInfos) {
            // Takes the count from the first entry matching the adapter's current category. If no
            // entry matches, count stays 0 and the singular text is used.
            if (classifyInfo.classify == mAdapter.getCurClassify()) {
                count = classifyInfo.count;
                break;
            }
        }
        mDirNameTv.setText(getText(mAdapter.getCurClassify(), count));
    }

    // classify: 0 all videos, 1 original videos, 2 edited videos
    private String getText(int classify, int count) {
        // The count is formatted with locale-specific grouping before it is put into the template.
        String countText = TimeFormat.formatNumberWithDelimiter(count, R.string.durec_current_language);
        if (classify == VideoInfo.VIDEO_CLASSIFY_ALL) {
            // A count of 0 or 1 uses the singular string and 2 or more uses the plural, e.g. 1
            // gives the count string and 5 gives the counts string.
            return count <= 1 ? mResources.getString(R.string.durec_video_list_count, countText)
                    : mResources.getString(R.string.durec_video_list_counts, countText);
        } else if (classify == VideoInfo.VIDEO_CLASSIFY_ORIGIN) {
            return count <= 1 ? mResources.getString(R.string.durec_video_list_origin_count, countText)
                    : mResources.getString(R.string.durec_video_list_origin_counts, countText);
        } else if (classify == VideoInfo.VIDEO_CLASSIFY_EDIT) {
            return count <= 1 ? mResources.getString(R.string.durec_video_list_edit_count, countText)
                    : mResources.getString(R.string.durec_video_list_edit_counts, countText);
        } else {
            // An unknown category gives an empty header or popup row.
            return "";
        }
    }

    private void initClassify() {
        if (mClassifyInfos == null) {
            return;
        }
        if (mListPopupWindow == null) {
            mPopupWindowAdapter = new PopupWindowAdapter();
            mListPopupWindow = new ListPopupWindow(mContext);
            mListPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // The popup is anchored to the divider and spans the full width, so it drops down just
            // below the header.
            mListPopupWindow.setAnchorView(mDividerView);
            mListPopupWindow.setAdapter(mPopupWindowAdapter);
            mListPopupWindow.setModal(true);
            mListPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mListPopupWindow.setDropDownGravity(Gravity.BOTTOM);
            mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mClassifyInfos != null) {
                        // The popup rows map one-to-one onto mClassifyInfos, so the clicked
                        // position indexes the list directly.
                        int classify = mClassifyInfos.get(position).classify;
                        if (mListener != null) {
                            mListener.onItemClick(classify);
                        }
                        // Dismissing here also runs the dismiss listener below, which hides the
                        // divider again.
                        mListPopupWindow.dismiss();
                        reportVideoClassifyClick(classify);
                    }
                }
            });
            mListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs on every kind of dismissal, including a second header tap, a tap
                    // outside the popup and choosing an item.
                    mDividerView.setAlpha(0);
                }
            });
        } else {
            // The adapter reads mClassifyInfos each time it is called, so this picks up a list
            // that fillData replaced after the popup was built.
            mPopupWindowAdapter.notifyDataSetChanged();
        }
    }

    public void setOnClassifyItemClickListener(VideoAdapter.OnClassifyItemClickListener listener) {
        mListener = listener;
    }

    private class PopupWindowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Called only after initClassify has checked that mClassifyInfos is not null.
            return mClassifyInfos.size();
        }

        @Override
        public VideoClassifyInfo getItem(int position) {
            return mClassifyInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The inflated row's holder is kept in its tag, so recycled rows skip
                // findViewById.
                convertView = mInflater.inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bindData(mClassifyInfos.get(position));
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;

            ViewHolder(View convertView) {
                titleView = (TextView) convertView.findViewById(R.id.durec_head_item_count);
            }

            void bindData(VideoClassifyInfo classifyInfo) {
                // Popup rows use the same singular or plural wording and count format as the
                // header.
                titleView.setText(getText(classifyInfo.classify, classifyInfo.count));
            }
        }
    }

    private void reportVideoClassifyClick(int classify) {
        // Each category maps to its own event name; an unknown classify value sends nothing.
        if (classify == VideoInfo.VIDEO_CLASSIFY_ALL) {
            VideoReporter.reportVideoClassifyClick("allvid_click");
        } else if (classify == VideoInfo.VIDEO_CLASSIFY_ORIGIN) {
            VideoReporter.reportVideoClassifyClick("originalvid_click");
        } else if (classify == VideoInfo.VIDEO_CLASSIFY_EDIT) {
            VideoReporter.reportVideoClassifyClick("editedvid_click");
        }
    }
}
