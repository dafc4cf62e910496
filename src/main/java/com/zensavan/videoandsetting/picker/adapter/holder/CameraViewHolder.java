/*
 * Turns a photo item layout into a camera tile: the constructor hides the selection badge, shows
 * the camera icon centered without scaling, and sends taps on the whole row to the adapter's
 * camera listener. All setup happens once at construction, since this tile never binds a media
 * item.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;

/**
 * view holder of camera
 *
 */
public class CameraViewHolder extends RecyclerView.ViewHolder {

    public CameraViewHolder(View itemView, final MediaPickerAdapter.OnCameraClickListener cameraClickListener) {
        super(itemView);
        ImageView icon = itemView.findViewById(R.id.iv_photo);
        TextView textView = itemView.findViewById(R.id.v_selected);
        textView.setVisibility(View.GONE);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageResource(R.drawable.__picker_camera);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps are then ignored.
                if (cameraClickListener != null) {
                    cameraClickListener.onCameraClick();
                }
            }
        });
    }

}
