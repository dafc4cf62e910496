/*
 * EventBus payload; getUserStates posts it with false when VIP days run out.
 */
package com.quick.gamebox.vip;

public class VipStatueChanageEvent {
    public boolean isGoldVip;

    public VipStatueChanageEvent(boolean isGoldVip) {
        this.isGoldVip = isGoldVip;
    }
}
