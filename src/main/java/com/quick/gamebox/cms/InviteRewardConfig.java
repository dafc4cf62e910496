/*
 * Invite reward counts, with the defaults used when the payload omits them.
 */
package com.quick.gamebox.cms;

public class InviteRewardConfig extends CmsResult {
   public int inviteSuc = 2;
   public int adSuc = 1;
   public int beInvitedSuc = 1;
}
