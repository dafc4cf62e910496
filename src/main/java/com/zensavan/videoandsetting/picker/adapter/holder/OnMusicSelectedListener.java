/*
 * Callback for music rows: onPlay on play taps, onSelected on add taps; online marks the source.
 */
package com.zensavan.videoandsetting.picker.adapter.holder;

import com.zensavan.videoandsetting.picker.data.AudioInfo;

public interface OnMusicSelectedListener {
    void onPlay(boolean online, int pos,int index,AudioInfo audio);
    void onSelected(boolean online, int pos,int index,AudioInfo audio);
}
