/*
 * Parses the version update CMS entry into a CmsDataBean and shares it through one instance, since
 * the constructor is private. getConfig is overridden to return the same result typed as
 * CmsDataBean.
 */
package com.quick.gamebox.cms;

import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.MyApplication;

import org.json.JSONObject;

public class VersionUpdateConfig extends CmsManagerBase {

    private VersionUpdateConfig() {
        super(CmsChannel.VERSION_UPDATE);
    }

    private static VersionUpdateConfig instance;

    @Override
    public CmsResult getConfig() {
        return getVersionConfig();
    }

    public static VersionUpdateConfig getInstance() {
        if (instance == null) {
            synchronized (VersionUpdateConfig.class) {
                if (instance == null) {
                    instance = new VersionUpdateConfig();
                }
            }
        }
        return instance;
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        try {
            JSONObject obj = new JSONObject(dataStr);
            boolean enable = obj.optBoolean("enable", false);
            String name = obj.optString("name", "");

            CmsDataBean resultBean = new CmsDataBean();
            resultBean.name = name;
            resultBean.enabled = enable;

            // When disabled, or when there is no datas object, the bean carries only the name and
            // the flag.
            if (enable) {
                JSONObject objDatas = obj.optJSONObject("datas");
                if (objDatas != null) {
                    // Reused fields hold the update data: new_version goes into title, defaulting
                    // to the installed version name. apk_url goes into iconUrl, update_msg into
                    // pkgName, update_level into type (default 1), offset_time into maxHours
                    // (default 24) and show_sum into retryCount (default 3).
                    resultBean.title = objDatas.optString("new_version", AppUtils.getVersionName(MyApplication.getAppContext()));
                    resultBean.iconUrl = objDatas.optString("apk_url", "");
                    resultBean.pkgName = objDatas.optString("update_msg", "");
                    resultBean.type = objDatas.optInt("update_level", 1);
                    resultBean.maxHours = objDatas.optInt("offset_time", 24);
                    resultBean.retryCount = objDatas.optInt("show_sum", 3);
                }
            }
            return resultBean;
        } catch (Exception ex) {
            // Any parse error is logged and the method returns null.
            Logger.logError("CmsVersionUpdate", "parse error:" + ex);
        }
        return null;
    }

    public CmsDataBean getVersionConfig() {
        return (CmsDataBean) super.getConfig();
    }
}
