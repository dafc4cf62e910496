/*
 * Lists the user's own uploaded videos by reusing UpVideoListAdapter, inflating
 * layout_up_video_list_item into MineVideoItemHolder rows. The holder replaces the report dialog
 * with a bottom sheet built from report_mine_dialog. Choosing the report entry dismisses the sheet
 * and passes the item's id to the OnReportListener set through setItemListener, which must be set
 * before that tap. Binding follows the parent's pattern: attach this adapter to the holder, then
 * pass getVideoModel(position).
 */
package com.quick.gamebox.up.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;

public class MineUpVideoListAdapter extends UpVideoListAdapter {

    private OnReportListener reportListener;

    public void setItemListener(OnReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public MineUpVideoListAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Only view type 1 builds a holder; any other type returns null.
        if (viewType == 1) {
            View childView = LayoutInflater.from(context).inflate(R.layout.layout_up_video_list_item, null);
            viewHolder = new MineUpVideoListAdapter.MineVideoItemHolder(context, childView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof UpCommonVideoItemHolder) {
            MineVideoItemHolder holder = (MineVideoItemHolder) viewHolder;
            holder.setAdapter(this);
            holder.bind(position, getVideoModel(position));
        }
    }

    class MineVideoItemHolder extends UpCommonVideoItemHolder {

        public MineVideoItemHolder(final Context context, View view) {
            super(context, view);
        }

        @Override
        public void showReportDialog() {
            // The dialog is shown first and its window content replaced afterwards, so the
            // AlertDialog's own title and button area are not used.
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.show();
            Window window = dialog.getWindow();
            // A transparent ColorDrawable(0) background and zero decor padding let the custom
            // layout reach the screen edges.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.getDecorView().setPadding(0, 0, 0, 0);

            View layoutView = LayoutInflater.from(context).inflate(R.layout.report_mine_dialog, null);
            dialog.getWindow().setContentView(layoutView);

            // Full width and content height, pinned to the bottom with the Animation_Bottom style,
            // so the dialog behaves as a bottom sheet.
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attr);

            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.Animation_Bottom);

            // Tapping the view_offset area closes the sheet without reporting.
            layoutView.findViewById(R.id.view_offset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            layoutView.findViewById(R.id.report_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The value passed is the id of the item at the holder's bound position, not
                    // the position itself, despite the callback parameter name.
                    reportListener.onReport(items.get(position).getId());
                }
            });

            layoutView.findViewById(R.id.cancle_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }

    }

    public interface OnReportListener {
        void onReport(int index);
    }
}
