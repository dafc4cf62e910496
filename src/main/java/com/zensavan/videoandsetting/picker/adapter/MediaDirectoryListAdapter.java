/*
 * Feeds a ListView of media directories. Each row shows a Glide-loaded cover, the directory name
 * and an item count formatted with a caller-supplied singular or plural string resource. Rows are
 * recycled through a ViewHolder kept in the view's tag, and the directory list passed in is shared
 * with the caller rather than copied.
 */
package com.zensavan.videoandsetting.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;

import java.util.ArrayList;
import java.util.List;

public class MediaDirectoryListAdapter extends BaseAdapter {
    private List<MediaDirectory> mDirectories = new ArrayList<MediaDirectory>();
    private Context mContext ;
    private int mCountSingularUnitRes;
    private int mCountPluralUnitRes;
    private int mErrorImgRes;

    public MediaDirectoryListAdapter(Context mContext, List<MediaDirectory> mDirectories
            , int countSingularUnitRes, int countPluralUnitRes, int mErrorImgRes) {
        this.mDirectories = mDirectories;
        this.mContext = mContext;
        this.mCountSingularUnitRes=countSingularUnitRes;
        this.mCountPluralUnitRes=countPluralUnitRes;
        this.mErrorImgRes = mErrorImgRes;
    }

    @Override
    public int getCount() {
        return mDirectories.size();
    }

    @Override
    public MediaDirectory getItem(int position) {
        return mDirectories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from MediaDirectory.hashCode, so two directories with equal hash codes share an
        // id.
        return mDirectories.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and given a holder only when no recycled view is offered; otherwise
        // the holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_directory, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindData(mDirectories.get(position));
        return convertView;
    }

    private class ViewHolder {
        public ImageView ivCover;
        public TextView tvName;
        public TextView tvCount;

        public ViewHolder(View itemView) {
            ivCover = (ImageView) itemView.findViewById(R.id.iv_dir_cover);
            tvName = (TextView) itemView.findViewById(R.id.tv_dir_name);
            tvCount = (TextView) itemView.findViewById(R.id.tv_dir_count);
        }

        /**
         * A null context, or an Activity that is finishing or destroyed, counts as inactive; any
         * other context passes.
         */
        private boolean checkActive(Context context) {
            if( context == null ) {
                return false;
            }

            if( context instanceof Activity ) {
                Activity activity = (Activity)context;
                if( activity.isFinishing() ) {
                    return false;
                }

                if( activity.isDestroyed() ) {
                    return false;
                }
            }
            return true;
        }

        public void bindData(MediaDirectory directory) {
            // When the context is inactive, binding is skipped entirely, so a recycled row keeps
            // what it showed before.
            if (!checkActive(mContext)) {
                return;
            }

            // thumbnail(0.1f) shows a tenth-size version while the full cover loads, and
            // mErrorImgRes is shown if the load fails.
            GlideUtils.with(mContext)
            .load(directory.getCoverPath())
            .error(mErrorImgRes)
            .thumbnail(0.1f)
            .into(ivCover);

            tvName.setText(directory.getName());
            // A null item list counts as 0. Counts of 0 and 1 both use the singular resource and 2
            // or more use the plural one; for example, 0 gives the singular string with 0. The
            // count is passed as the format argument.
            int size = directory.getMediaItems() != null ? directory.getMediaItems().size() : 0;
            if(size<=1) tvCount.setText(tvCount.getContext().getString(mCountSingularUnitRes, size));
            else tvCount.setText(tvCount.getContext().getString(mCountPluralUnitRes, size));
        }
    }
}
