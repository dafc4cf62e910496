package com.cmcm.cmgame.membership;

import android.app.Activity;

import com.google.gson.annotations.SerializedName;

/**
 * Hooks for a host-side presenter that is bound to an activity, receives user and VIP updates,
 * reports readiness and can be reset.
 */
public interface MembershipPresenter {

    void bindActivity(Activity activity);

    void updateVipInfo(UserInfo userInfo, VipInfo vipInfo);

    boolean isReady();

    void reset();

    /**
     * VIP state passed to the presenter. The SerializedName keys keep Gson's JSON names fixed at
     * isVip, deadline and cardType.
     */
    class VipInfo {
        public VipInfo(boolean isVip, long deadline, String cardType) {
            this.isVip = isVip;
            this.deadline = deadline;
            this.cardType = cardType;
        }

        @SerializedName("isVip")
        private boolean isVip;
        @SerializedName("deadline")
        private long deadline;
        @SerializedName("cardType")
        private String cardType;
    }

    class UserInfo {
        public UserInfo(String userId) {
            this.userId = userId;
        }

        @SerializedName("userId")
        private String userId;
    }
}
