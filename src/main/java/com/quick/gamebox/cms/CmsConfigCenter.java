/*
 * Holds the process-wide set of config handlers, keyed by channel, and starts them. init sets the
 * environment, rebuilds the registry and calls load on every handler. Each handler fetches its
 * channel and, once the data is parsed, reports back through notifyListeners, which passes the key
 * and result to every ConfigListener. Because the registry is a map keyed by channel string, a
 * later register call with the same key replaces the earlier handler.
 */
package com.quick.gamebox.cms;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CmsConfigCenter {
   /**
    * volatile makes the double-checked locking in getInstance publish a fully built instance to
    * other threads.
    */
   private static volatile CmsConfigCenter instance;
   private Map<String, CmsManagerBase> registry = new HashMap<>();
   /**
    * Copy-on-write list: notifyListeners iterates a snapshot, so a listener that is removed during
    * a callback does not disturb the loop.
    */
   private List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

   private CmsConfigCenter() {
   }

   public static CmsConfigCenter getInstance() {
      if(instance == null) {
         synchronized(CmsConfigCenter.class) {
            if(instance == null) {
               instance = new CmsConfigCenter();
            }
         }
      }

      return instance;
   }

   /**
    * Walks the registry values in HashMap order, not in the order of the register calls, so
    * handlers load in no defined sequence.
    */
   private void startAll() {
      Iterator<CmsManagerBase> iterator = this.registry.values().iterator();

      while(iterator.hasNext()) {
         CmsManagerBase cmsManager = iterator.next();
         cmsManager.load();
      }

   }

   /**
    * Clears the registry first, so a repeat call drops the previous handlers, builds new ones and
    * loads every channel again. InviteConfigManager and HotSearchConfig come from their
    * getInstance singletons, so those two objects survive a repeat call. The context is passed
    * only to the handlers whose constructors take one.
    */
   public void init(Context context) {
      // Set before any handler is built and before startAll, so the environment is in place for
      // every load.
      CmsChannel.setEnvironment("prod");
      this.registry.clear();
      this.register(CmsChannel.VERSION_UPDATE, VersionUpdateConfig.getInstance());
      this.register(CmsChannel.INVITE, InviteConfigManager.getInstance());
      this.register(CmsChannel.SHARE_GUIDE, new ShareGuideConfig());
      this.register(CmsChannel.CLOUD_GAME_TIMEOUT, new CloudGameTimeoutConfig());
      // The second argument is a literal passed exactly as written and is not derived from the
      // channel constant; several differ in spelling from their constants, so renaming a constant
      // leaves them unchanged.
      this.register(CmsChannel.SPLASH_AD, new AdConfigHandler(CmsChannel.SPLASH_AD, "SPLASH_AD"));
      this.register(CmsChannel.CASUAL_LOADING_AD, new AdConfigHandler(CmsChannel.CASUAL_LOADING_AD, "CASUAL_LOADING_AD"));
      this.register(CmsChannel.QUEUE_PAGE_PATCH_AD, new AdConfigHandler(CmsChannel.QUEUE_PAGE_PATCH_AD, "QUEUE_PAGE_PATCH_AD"));
      this.register(CmsChannel.QUEUE_PAGE_EXCITATION_AD, new AdConfigHandler(CmsChannel.QUEUE_PAGE_EXCITATION_AD, "QUEUE_PAGE_EXCITATION_AD"));
      this.register(CmsChannel.VIDEO_STREAM_AD, new AdConfigHandler(CmsChannel.VIDEO_STREAM_AD, "VIDEO_STREAM_AD"));
      this.register(CmsChannel.RECORDER_NO_PERMISSION_AD, new AdConfigHandler(CmsChannel.RECORDER_NO_PERMISSION_AD, "RECODER_NO_PERMISSION_AD"));
      this.register(CmsChannel.RECORDER_VIDEO_LIST_AD, new AdConfigHandler(CmsChannel.RECORDER_VIDEO_LIST_AD, "RECODER_VIDERO_LIST_AD"));
      this.register(CmsChannel.VIDEO_STREAM_RENDER_AD, new AdConfigHandler(CmsChannel.VIDEO_STREAM_RENDER_AD, "VIDEO_STREAM_RENDER_AD"));
      this.register(CmsChannel.CASUAL_GAME_RENDER_AD, new AdConfigHandler(CmsChannel.CASUAL_GAME_RENDER_AD, "CASUAL_GAME_RENDER_AD"));
      this.register(CmsChannel.CLOUD_GAME_HOT_RENDER_AD, new AdConfigHandler(CmsChannel.CLOUD_GAME_HOT_RENDER_AD, "COULD_GAME_HOT_RENDER_AD"));
      this.register(CmsChannel.CLOUD_GAME_RECOM_RENDER_AD, new AdConfigHandler(CmsChannel.CLOUD_GAME_RECOM_RENDER_AD, "COULD_GAME_RECOM_RENDER_AD"));
      this.register(CmsChannel.EXIT_GAME_DIALOG_AD, new AdConfigHandler(CmsChannel.EXIT_GAME_DIALOG_AD, "EXIT_GAME_DIALOG_AD"));
      this.register(CmsChannel.CASUAL_VIDEO_AD, new AdConfigHandler(CmsChannel.CASUAL_VIDEO_AD, "CASUAL_VIDEO_AD"));
      this.register(CmsChannel.SPLASH_TIME, new SplashTimeConfig());
      this.register(CmsChannel.COUNTDOWN, new CountdownConfig());
      this.register(CmsChannel.GAME_TAB_AB_TEST, new GameTabAbTestConfig());
      this.register(CmsChannel.ID_SWITCH, new IdSwitchConfig());
      this.register(CmsChannel.GUIDE_NOTIFY, new CmsNotifyManager(context));
      this.register(CmsChannel.WALLPAPER_ABTEST, new WallpaperAbTestConfig());
      this.register(CmsChannel.WALLPAPER_DIALOG_ABTEST, new WallpaperDialogAbTestConfig());
      this.register(CmsChannel.AK_GUIDE_DIALOG, new AkGuideDialogManager(context));
      this.register(CmsChannel.BQ_GAME_CONFIG, new BqGameConfig());
      this.register(CmsChannel.GAME_AD_CLICK, new CasualGameAdClickConfig(context));
      this.register(CmsChannel.LAUNCH_AB_TEST, new LaunchAbTestConfig());
      this.register(CmsChannel.RATE_DIALOG, new CmsRateDialogManager(context));
      this.register(CmsChannel.CASUAL_CHANGE_TIMES, new CasualChangeTimesConfig());
      this.register(CmsChannel.NOTIFICATION_AB_TEST, new NotificationAbTestConfig());
      this.register(CmsChannel.HOT_SEARCH, HotSearchConfig.getInstance());
      this.register(CmsChannel.EVERY_DAY_TASK, new EveryDayTaskConfig());
      this.register(CmsChannel.LAUNCH_AD, new LaunchAdManager());
      this.register(CmsChannel.VIDEO_PUBLISH, new CmsVideoPublishManager());
      this.register(CmsChannel.VIDEO_DURATION, new VideoDurationConfig());
      this.register(CmsChannel.CASUAL_SPLASH_AD, new AdConfigHandler(CmsChannel.CASUAL_SPLASH_AD, "CASUAL_SPLASH_AD"));
      this.register(CmsChannel.NEW_WEAL_EXCITATION_AD, new AdConfigHandler(CmsChannel.NEW_WEAL_EXCITATION_AD, "NEW_WEAL_EXCITATION_AD"));
      this.register(CmsChannel.EVERY_DAY_EXCITATION_AD, new AdConfigHandler(CmsChannel.EVERY_DAY_EXCITATION_AD, "EVERY_DAY_EXCITATION_AD"));
      this.register(CmsChannel.LAUNCH_RENDER_AD, new AdConfigHandler(CmsChannel.LAUNCH_RENDER_AD, "LAUNCH_RENDER_AD"));
      this.register(CmsChannel.ACCELERATE_TIME, new AccelerateTimeConfig());
      this.register(CmsChannel.IP_SOCKET_AB_TEST, new IpSocketAbTestConfig());
      // Runs last, so every handler is registered before any of them loads.
      this.startAll();
   }

   public void register(String key, CmsManagerBase cmsManager) {
      // TextUtils.isEmpty covers null as well, so null and empty keys are dropped without notice.
      if(!TextUtils.isEmpty(key)) {
         this.registry.put(key, cmsManager);
      }
   }

   /**
    * CmsManagerBase calls this on the UI thread after a background parse. Each listener runs in
    * list order on the calling thread, and result may be null, because several handlers' parseData
    * returns null.
    */
   public void notifyListeners(String key, CmsResult result) {
      Iterator<ConfigListener> iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         ConfigListener l = iterator.next();
         l.onConfigResult(key, result);
      }

   }
}
