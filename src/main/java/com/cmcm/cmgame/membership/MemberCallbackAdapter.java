/*
 * Base for member callbacks that ignores status results by default and reports that no retry is
 * wanted.
 */
package com.cmcm.cmgame.membership;

public abstract class MemberCallbackAdapter implements MemberStatusCallback {

    @Override
    public void onMemberStatus(boolean vip, boolean first, int level, long deadline) {

    }

    @Override
    public boolean shouldRetry() {
        return false;
    }
}
