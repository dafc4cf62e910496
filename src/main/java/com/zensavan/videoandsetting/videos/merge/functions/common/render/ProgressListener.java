/*
 * Callback receiving a progress value and whether the user caused the change.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.render;

public interface ProgressListener {
    void onProgress(int progress, boolean fromUser);
}
