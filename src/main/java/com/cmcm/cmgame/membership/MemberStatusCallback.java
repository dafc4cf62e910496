package com.cmcm.cmgame.membership;

public interface MemberStatusCallback {

    /**
     * 会员中心返回的会员情况
     *
     * @param vip         是否会员
     * @param isFirst     是否首次开通
     * @param level       级别
     * @param deadlineSec 会员到期时间
     */
    void onMemberStatus(boolean vip, boolean isFirst, int level, long deadlineSec);

    boolean shouldRetry();
}
