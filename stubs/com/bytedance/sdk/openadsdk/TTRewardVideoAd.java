// Stand-in for Pangle's TTRewardVideoAd: a local "video" shown in a dialog; its button finishes
// the video (complete + reward), closing the dialog otherwise skips it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

public class TTRewardVideoAd {
    private final String codeId;
    private RewardAdInteractionListener listener;
    private Dialog dialog;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean verify, int amount, String name);

        void onSkippedVideo();
    }

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        dialog = new Dialog(activity);
        Button finish = new Button(activity);
        finish.setText("Ad " + codeId + " ✓");
        finish.setOnClickListener(v -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward");
            dialog.dismiss();
        });
        dialog.setContentView(finish);
        // Closing without the button gives only onAdClose; onSkippedVideo, onVideoError and
        // onAdVideoBarClick are never called here.
        dialog.setOnDismissListener(d -> listener.onAdClose());
        dialog.show();
        listener.onAdShow();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }
}
