/*
 * Handles the share dialog's outcome. A share click or a cancel clears mHasShowShare so the share
 * button works again, and a cancel also resumes from the position pausePlayer saved, unless
 * playback had already completed.
 */
package com.zensavan.videoandsetting.player;

import android.text.TextUtils;

import com.zensavan.scene.share.ShareDialog;

class PlayerShareCallback implements ShareDialog.ShareCallback {
    final PlayerActivity activity;

    PlayerShareCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShareClick(String platform, String shareType, String status) {
        activity.mHasShowShare = false;
        String sharePlatform = "player_" + platform + (TextUtils.isEmpty(shareType)? "" : ("_" + shareType));
    }

    @Override
    public void onCancel() {
        activity.mHasShowShare = false;
        if (!activity.mMediaPlayer.isCompleted()) {
            activity.resumePlayer();
        }
    }
}
