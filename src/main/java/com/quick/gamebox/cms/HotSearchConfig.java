/*
 * Supplies the hot-search app list, parsed with Gson into ListSearHotData and wrapped in a
 * SearchHotConfig. getConfig and getResult both go through the base getConfig, which parses the
 * cached payload on the calling thread. getHotSearchData then falls back to the built-in JSON list
 * when the parsed data has no apps. No default data is defined, so when nothing is cached the base
 * class parses an empty string and callers get the built-in list. Because parseJson never returns
 * null, the cast in getResult receives a SearchHotConfig whenever the base pipeline reaches
 * parseData.
 */
package com.quick.gamebox.cms;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quick.gamebox.game.model.ListSearHotData;

public class HotSearchConfig extends CmsManagerBase {
   private static HotSearchConfig instance;
   /**
    * Built-in fallback list in the shape ListSearHotData parses: an apps array whose entries carry
    * id, name, pkg, type, logo and two apk URL fields. getHotSearchData parses it again each time
    * it is needed.
    */
   private String hotSearchJson = "{\n\t\"apps\": [{\n\t\t\t\"id\": 2754,\n\t\t\t\"name\": \"香肠派对\",\n\t\t\t\"pkg\": \"com.sofunny.Sausage\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://pc-resource.cdn.bcebos.com/files/68b3d6e3/%E9%A6%99%E8%82%A0%E6%B4%BE%E5%AF%B9icon.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 2176,\n\t\t\t\"name\": \"和平精英\",\n\t\t\t\"pkg\": \"com.tencent.tmgp.pubgmhd\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://test-bd.cdn.bcebos.com/app-upload/91a11bc0-7f99-11ea-8426-370e4503b870/logo.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 2692,\n\t\t\t\"name\": \"迷你世界\",\n\t\t\t\"pkg\": \"com.minitech.miniworld\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://pc-resource.cdn.bcebos.com/files/f2976454/%E8%BF%B7%E4%BD%A0%E4%B8%96%E7%95%8Cicon.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 2677,\n\t\t\t\"name\": \"王者荣耀\",\n\t\t\t\"pkg\": \"com.tencent.tmgp.sgame\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://pc-resource.cdn.bcebos.com/files/415ece90/%E7%8E%8B%E8%80%85%E8%8D%A3%E8%80%80icon80.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 2974,\n\t\t\t\"name\": \"荒野行动\",\n\t\t\t\"pkg\": \"com.netease.hyxd.yixin\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://pc-resource.cdn.bcebos.com/files/bd7eab95/%E8%8D%92%E9%87%8E%E8%A1%8C%E5%8A%A8-%E5%8D%8A%E5%B2%9B%E7%AA%81%E5%9B%B4icon.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 2808,\n\t\t\t\"name\": \"穿越火线\",\n\t\t\t\"pkg\": \"com.tencent.tmgp.cf\",\n\t\t\t\"type\": \"1\",\n\t\t\t\"logo\": \"https://pc-resource.cdn.bcebos.com/files/f2b2ede4/%E7%A9%BF%E8%B6%8A%E7%81%AB%E7%BA%BF-%E6%9E%AA%E6%88%98%E7%8E%8B%E8%80%85icon.png\",\n\t\t\t\"x64_apk_url\": \"\",\n\t\t\t\"x32_apk_url\": \"\"\n\t\t}, {\n\t\t\t\"id\": 1,\n\t\t\t\"name\": \"黑洞大作战\",\n\t\t\t\"pkg\": \"io.voodoo.holeio\",\n\t\t\t\"type\": \"2\",\n\t\t\t\"logo\": \"http://games.example/smallgame/icon/newicon-io.voodoo.holeio.png\",\n\t\t\t\"x64_apk_url\": \"http://games.example/smallgame/apks/io.voodoo.holeio.zip\",\n\t\t\t\"x32_apk_url\": \"http://games.example/smallgame/32apks/io.voodoo.holeio.apk\"\n\t\t}, {\n\t\t\t\"id\": 1,\n\t\t\t\"name\": \"撒腿快跑\",\n\t\t\t\"pkg\": \"com.appadvisory.drawclimber\",\n\t\t\t\"type\": \"2\",\n\t\t\t\"logo\": \"http://games.example/smallgame/icon/newicon-com.appadvisory.drawclimber.png\",\n\t\t\t\"x64_apk_url\": \"http://games.example/smallgame/apks/com.appadvisory.drawclimber.zip\",\n\t\t\t\"x32_apk_url\": \"http://games.example/smallgame/32apks/com.appadvisory.drawclimber.apk\"\n\t\t}\n\n\t]\n}";

   @Override
   protected CmsResult parseData(String data, boolean fromCache) {
      return this.parseJson(data, fromCache);
   }

   @Override
   public CmsResult getConfig() {
      return this.getResult();
   }

   public HotSearchConfig() {
      super(CmsChannel.HOT_SEARCH);
   }

   public static HotSearchConfig getInstance() {
      if(instance == null) {
         synchronized(HotSearchConfig.class) {
            if(instance == null) {
               instance = new HotSearchConfig();
            }
         }
      }

      return instance;
   }

   /**
    * Uses the parsed config only when its apps list is non-empty; a null data object, a null list
    * or zero apps all switch to hotSearchJson. Both paths parse JSON on every call, so callers
    * that need the list repeatedly should keep the returned object.
    */
   public ListSearHotData getHotSearchData() {
      SearchHotConfig searchHotConfig = this.getResult();
      return searchHotConfig.searchHotData != null && searchHotConfig.searchHotData.getApps() != null && searchHotConfig.searchHotData.getApps().size() != 0?searchHotConfig.searchHotData:this.parseJson(this.hotSearchJson, false).searchHotData;
   }

   public SearchHotConfig getResult() {
      return (SearchHotConfig)super.getConfig();
   }

   protected SearchHotConfig parseJson(String result, boolean fromCache) {
      SearchHotConfig config = new SearchHotConfig();
      // An empty string, which getConfig passes when nothing is cached, gives a config whose
      // searchHotData is null.
      if(!TextUtils.isEmpty(result)) {
         try {
            config.searchHotData = new Gson().fromJson(result, ListSearHotData.class);
         } catch (Exception e) {
            // invalid JSON leaves the data empty
         }
      }

      return config;
   }
}
