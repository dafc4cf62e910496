/*
 * Gson model of the membership info reply: VIP and first-time flags, a Base with level and
 * deadline, tool benefits and an addition card type. The uid is filled in by the caller after
 * parsing.
 */
package com.cmcm.cmgame.membership.bean;

import com.cmcm.cmgame.gamedata.response.BaseRes;
import com.google.gson.annotations.SerializedName;

/** Reply of vip/base/info. */
public class MemberInfoRes extends BaseRes {
    @SerializedName("is_vip")
    private boolean vip;
    @SerializedName("is_first")
    private boolean first;
    @SerializedName("base")
    private Base base = new Base();
    @SerializedName("tool_benefits")
    private Benefit[] toolBenefits;
    @SerializedName("addition_card_type")
    private String additionCardType;
    /**
     * Transient, so Gson neither reads nor writes it. It stays 0 until setUid is called.
     */
    private transient long uid;

    public boolean isVip() { return vip; }
    public boolean isFirst() { return first; }
    /**
     * Never returns null. When the reply set base to null, each call returns a fresh Base with
     * level 0 and deadline 0, and that Base is not stored.
     */
    public Base getBase() { return base == null ? new Base() : base; }
    public Benefit[] getToolBenefits() { return toolBenefits; }
    public String getAdditionCardType() { return additionCardType; }
    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }

    public static class Base {
        @SerializedName("level")
        private int level;
        @SerializedName("deadline")
        private long deadline;

        public int getLevel() { return level; }
        public long getDeadline() { return deadline; }
    }
}
