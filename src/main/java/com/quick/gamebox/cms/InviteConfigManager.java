/*
 * Parses the invite reward settings into an InviteRewardConfig and uses them for the ad reward and
 * the invite URL. Each read goes through the base getConfig, so the values reflect the most
 * recently cached payload.
 */
package com.quick.gamebox.cms;

import org.json.JSONObject;

import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.utils.Logger;

public class InviteConfigManager extends CmsManagerBase {
   private static InviteConfigManager instance;

   @Override
   public CmsResult getConfig() {
      return this.getGameConfig();
   }

   public static InviteConfigManager getInstance() {
      if(instance == null) {
         synchronized(InviteConfigManager.class) {
            if(instance == null) {
               instance = new InviteConfigManager();
            }
         }
      }

      return instance;
   }

   private InviteConfigManager() {
      super(CmsChannel.INVITE);
   }

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      InviteRewardConfig result = new InviteRewardConfig();
      // Starts as enabled, so input that is not valid JSON, such as the empty string getConfig
      // passes when nothing is cached, gives an enabled config with the defaults 2, 1 and 1. Valid
      // JSON overwrites the flag with its own enable value.
      result.enabled = true;

      try {
         JSONObject dataObject = new JSONObject(data);
         boolean enable = dataObject.optBoolean("enable", false);
         result.name = dataObject.optString("name", "");
         result.enabled = enable;
         if(enable) {
            JSONObject datas = dataObject.optJSONObject("datas");
            if(datas != null) {
               result.inviteSuc = datas.optInt("invite_suc", 2);
               result.adSuc = datas.optInt("ad_suc", 1);
               result.beInvitedSuc = datas.optInt("be_invited_suc", 1);
            }
         }
      } catch (Exception e) {
         Logger.logError("CmsGameConfig", "parse error:" + e);
      }

      return result;
   }

   public InviteRewardConfig getGameConfig() {
      return (InviteRewardConfig)super.getConfig();
   }

   public int getAdSuc() {
      InviteRewardConfig config = getInstance().getGameConfig();
      // A null or disabled config gives 1, the same value as the class default.
      return config != null && config.enabled?config.adSuc:1;
   }

   public String buildInviteUrl(String userId, String devId) {
      InviteRewardConfig config = this.getGameConfig();
      int beInvitedSuc = 1;
      int inviteSuc = 2;
      if(config != null && config.enabled) {
         beInvitedSuc = config.beInvitedSuc;
         inviteSuc = config.inviteSuc;
      }

      // With userId "u1", devId "d1", inviteSuc 3 and beInvitedSuc 2, this returns INVITATION_URL
      // + "u1&s=3&f=2&v=d1"; a disabled config uses s=2 and f=1.
      return RequestManager.INVITATION_URL + userId + "&s=" + inviteSuc + "&f=" + beInvitedSuc + "&v=" + devId;
   }
}
