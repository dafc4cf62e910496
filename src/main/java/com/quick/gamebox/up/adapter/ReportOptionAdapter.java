/*
 * Shows a list of selectable options built from UploadState items, one row each with an icon and
 * the item's text. toggleOption flips one item's enabled flag and calls notifyDataSetChanged, and
 * getView redraws each row from that flag. Selection is kept in the items themselves, so several
 * options can be enabled at the same time.
 */
package com.quick.gamebox.up.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.up.model.UploadState;

import java.util.List;

public class ReportOptionAdapter extends BaseAdapter {
    private int selectedIndex = -1;
    private List<UploadState> options;
    private Context context;
    private LayoutInflater inflater;

    /**
     * The raw List is stored as a List of UploadState, so every element must be an UploadState;
     * any other type fails with a ClassCastException when toggleOption or getView reads it.
     */
    public ReportOptionAdapter(Context context, List options) {
        this.context = context;
        this.options = options;
        inflater = LayoutInflater.from(context);
    }

    /**
     * idx must be a valid index into options; calling this twice for the same index restores the
     * first state.
     */
    public void toggleOption(int idx) {
        UploadState item = options.get(idx);

        if(item.isEnabled()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount () {
        // A null list counts as zero rows, so the list view never calls getItem or getView for it.
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getItem ( int position) {
        return options.get(position);
    }

    @Override
    public long getItemId ( int position) {
        return position;
    }

    static class ViewHolder {
        private ImageView imageView;
        private TextView textView;
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder = null;
        // A new row is inflated only when there is no recycled view; the ViewHolder in the tag
        // saves repeated findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.report_item, parent, false);
            viewHolder.textView = convertView.findViewById(R.id.tvItem);
            viewHolder.imageView =  convertView.findViewById(R.id.imageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon is set on every bind, not only for new rows, so a recycled row never keeps the
        // icon of the option it showed before.
        if (options.get(position).isEnabled()) {
            viewHolder.imageView.setImageResource(com.zensavan.R.drawable.durec_selected_icon);
        } else {
            viewHolder.imageView.setImageResource(com.zensavan.R.drawable.durec_radiobutton_disabled);
        }

        viewHolder.textView.setText(options.get(position).getText());

        return convertView;
    }

}
