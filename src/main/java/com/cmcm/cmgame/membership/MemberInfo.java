/*
 * Flattens a member reply into the fields handed to page scripts; Gson serializes them under the
 * keys shown, such as "isVip" and "toolBenefits".
 */
package com.cmcm.cmgame.membership;

import com.cmcm.cmgame.membership.bean.Benefit;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.google.gson.annotations.SerializedName;

/** The VIP info handed to page scripts. */
public class MemberInfo {
    @SerializedName("uid")
    private long uid;
    @SerializedName("isVip")
    private boolean vip;
    @SerializedName("isFirst")
    private boolean first;
    @SerializedName("level")
    private int level;
    @SerializedName("deadline")
    private long deadline;
    @SerializedName("toolBenefits")
    private Benefit[] toolBenefits;

    /**
     * Level and deadline come from res.getBase(), so both res and its base must be non-null. The
     * benefit array reference is assigned as is.
     */
    public static MemberInfo from(MemberInfoRes res) {
        MemberInfo info = new MemberInfo();
        info.uid = res.getUid();
        info.vip = res.isVip();
        info.first = res.isFirst();
        info.level = res.getBase().getLevel();
        info.deadline = res.getBase().getDeadline();
        info.toolBenefits = res.getToolBenefits();
        return info;
    }
}
