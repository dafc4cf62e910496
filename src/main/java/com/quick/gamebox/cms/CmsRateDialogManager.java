/*
 * Stores the rate dialog's remote config (a switch, a count and an interval) in the RATE_DIALOG
 * preferences. Nothing in this class reads the values back.
 */
package com.quick.gamebox.cms;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.report.PrefsReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CmsRateDialogManager extends CmsManagerBase {

    private Context context;
    public static String tag = "CmsRateDialogManager";

    public CmsRateDialogManager(Context context) {
        super(CmsChannel.RATE_DIALOG);
        this.context = context;
    }

    @Override
    protected CmsResult parseData(String data, boolean bIsAsset) {
        try {
            MBoxHelper.log("cms", "CmsRateDialogManager data is " + data);
            JSONObject jsonObject = new JSONObject(data);
            // Unlike the notify config, missing keys get explicit defaults: switch true, count 5
            // and interval 24. For example, an empty object {} stores true, 5 and 24. Invalid JSON
            // stores nothing, and the method returns null in every case.
            boolean aSwitch = jsonObject.optBoolean("switch", true);
            int count = jsonObject.optInt("count",5);
            int interval = jsonObject.optInt("interval",24);
            SharedPreferences guideNotification = context.getSharedPreferences("RATE_DIALOG", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = guideNotification.edit();
            edit.putBoolean("guide_akdialog_switch", aSwitch);
            edit.putInt("guide_akdialog_count", count);
            edit.putInt("guide_akdialog_interval", interval);
            PrefsReporter.commit(edit);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
