/*
 * Restarts playback once the delete dialog reports success or failure, but only when the activity
 * had recorded mIsPlaying as true before pausing for the dialog.
 */
package com.zensavan.videoandsetting.player;

import com.zensavan.videoandsetting.videos.VideoDeleteDialog;

class PlayerDeleteCallback implements VideoDeleteDialog.OnVideoDeleteListener {

    final PlayerActivity activity;

    PlayerDeleteCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        if(activity.mIsPlaying) {
            activity.mMediaPlayer.start();
        }
    }

    @Override
    public void onFail() {
        if(activity.mIsPlaying) {
            activity.mMediaPlayer.start();
        }
    }
}
