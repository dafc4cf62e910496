/*
 * Base class for the channel handlers: a subclass supplies the channel key and parseData, and may
 * override getDefaultData, isDisabled, getFallbackConfig and postProcess. load pulls fresh data
 * through CmsFetcher, caches it in the data_callback SharedPreferences, parses it off the UI
 * thread and reports the result to the CmsConfigCenter listeners on the UI thread. getConfig
 * parses the cached copy synchronously on the calling thread instead. Because parseData runs on
 * both paths, any side effects it has, such as MMKV writes, happen again on every getConfig call.
 */
package com.quick.gamebox.cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;

import dgb.cms.CmsFetcher;

public abstract class CmsManagerBase {
   protected String key;
   protected boolean loaded;
   /**
    * One preferences handle shared by all handlers; each constructor assigns it to the same file,
    * so it is set once any handler exists.
    */
   public static SharedPreferences prefs;

   public CmsManagerBase(String key) {
      this.key = key;
      this.loaded = true;
      prefs = MyApplication.initMainProcess().getSharedPreferences("data_callback", Context.MODE_PRIVATE);
   }

   /**
    * fromCache is true when getConfig calls this and false when load calls it.
    */
   protected abstract CmsResult parseData(String data, boolean fromCache);

   protected String getDefaultData() {
      Logger.logError("CmsManagerBase", "from default " + this.toString());
      return null;
   }

   public void load() {
      if(TextUtils.isEmpty(this.key)) {
         return;
      } else if(this.isDisabled()) {
         return;
      } else {
         CmsFetcher.fetch(this.key, new CmsFetcher.CmsFetchListener() {
            @Override
            public void onDataArrive(String ch, String data) {
               Logger.logError("CmsManagerBase", "cmsBase onDataArrive is " + ch);
               // Every payload that arrives is cached under the channel it came with, even when ch
               // differs from this handler's key. An empty payload is stored as well and
               // overwrites an earlier non-empty one.
               CmsManagerBase.prefs.edit().putString(ch, data).apply();
               if(CmsManagerBase.this.key.equals(ch)) {
                  String tmpData = data;
                  if(TextUtils.isEmpty(data)) {
                     // An empty payload is replaced with the default data; a handler without
                     // default data logs an error and skips both the parse and the notification.
                     tmpData = CmsManagerBase.this.getDefaultData();
                  }

                  if(!TextUtils.isEmpty(tmpData)) {
                     Logger.logError("CmsManagerBase", "from net " + this.toString() + "|" + tmpData);
                     final String json = tmpData;
                     // parse on a worker, then hand the result to the listeners
                     ThreadUtils.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                           final CmsResult result = CmsManagerBase.this.parseData(json, false);
                           ThreadUtils.getInstance().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 // postProcess runs here on the UI thread, after parseData, and
                                 // its return value is what the listeners receive.
                                 CmsConfigCenter.getInstance().notifyListeners(CmsManagerBase.this.key, CmsManagerBase.this.postProcess(result));
                              }
                           });
                        }
                     });
                  }
               }

            }
         });
      }
   }

   /**
    * Checked by both load and getConfig; returning true stops the fetch and makes getConfig return
    * null.
    */
   protected boolean isDisabled() {
      return false;
   }

   public CmsResult getConfig() {
      if(TextUtils.isEmpty(this.key)) {
         return null;
      } else if(this.isDisabled()) {
         return null;
      } else {
         // A non-null fallback takes precedence over cached and default data and also bypasses
         // postProcess.
         CmsResult fg = this.getFallbackConfig();
         if(fg != null) {
            return fg;
         } else {
            String data = this.getCachedData(this.key);
            if(TextUtils.isEmpty(data)) {
               data = this.getDefaultData();
            }

            // With neither cached nor default data, parseData still runs on "" and returns its own
            // defaults; callers such as BqGameConfig.getAdIdData rely on a non-null result.
            return this.postProcess(this.parseData(data == null ? "" : data, true));
         }
      }
   }

   protected CmsResult getFallbackConfig() {
      return null;
   }

   public String getCachedData(String key) {
      // A missing entry returns an empty string, so getConfig then falls back to the default
      // data.
      return prefs.getString(key, "");
   }

   protected CmsResult postProcess(CmsResult result) {
      return result;
   }
}
