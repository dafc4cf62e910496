/*
 * Stores two splash show times from the CMS entry in MMKV under KEY_SPLASH_SHOW_TIME and
 * KEY_OLD_SPLASH_SHOW_TIME.
 */
package com.quick.gamebox.cms;

import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashTimeConfig extends CmsManagerBase {

    public SplashTimeConfig() {
        super(CmsChannel.SPLASH_TIME);
    }

    int splashTime = 2;
    int oldSplashTime = 3;

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            // The keys are read as spalshTime and oldSpalshTime. Missing ones give 3 and 4, not
            // the fields' initial 2 and 3. Bad JSON writes nothing.
            this.splashTime = obj.optInt("spalshTime", 3);
            this.oldSplashTime = obj.optInt("oldSpalshTime", 4);

            MMKV.defaultMMKV().putInt("KEY_SPLASH_SHOW_TIME", splashTime);
            MMKV.defaultMMKV().putInt("KEY_OLD_SPLASH_SHOW_TIME", oldSplashTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
