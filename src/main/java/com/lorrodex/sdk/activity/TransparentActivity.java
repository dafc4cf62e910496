/*
 * Hosts a full-screen activity that shows an interstitial or a reward ad on itself, chosen by the
 * type extra. The ad comes from the AdManager stored in MboxCallbackBridge.listener. startActivity
 * packs the type, unit id and sub-package into the intent, and onCreate reads them back under the
 * same keys. A tap on the root layout finishes the activity.
 */
package com.lorrodex.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrodex.sdk.R;
import com.lorrodex.sdk.callback.MboxCallbackBridge;
import com.lorrodex.sdk.util.PathProvider;

public class TransparentActivity extends AppCompatActivity {

    private static final String TAG = "Transparent";

    /**
     * Extra keys shared by startActivity, which writes them, and onCreate, which reads them.
     */
    private static String TYPE = "pid";
    private static String UNIT_ID = "unitId";
    private static String SUB_PKG = "subPkg";

    /**
     * Values of the type extra that select the ad to show; any other value shows nothing.
     */
    public static final String TYPE_IS = "is";
    public static final String TYPE_REWARD = "rewd";

    private String mType;
    private String mUnitId;
    private String mSubPkg;

    public static void startActivity(Context context, String type, String unitId, String subPkg) {
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(UNIT_ID, unitId);
        intent.putExtra(SUB_PKG, subPkg);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this from an application or service context,
        // not only from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set on the window before super.onCreate and setContentView
        // attach the content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PathProvider.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        findViewById(R.id.pt_fl).setOnClickListener((v) -> finish());
        mType = getIntent().getStringExtra(TYPE);
        mUnitId = getIntent().getStringExtra(UNIT_ID);
        mSubPkg = getIntent().getStringExtra(SUB_PKG);
        // An unmatched type falls through the switch, so the activity stays open until tapped.
        switch (mType) {
            case TYPE_IS:
                MboxCallbackBridge.listener.showInterstitial(this, mUnitId);
                break;
            case TYPE_REWARD:
                MboxCallbackBridge.listener.showReward(this, mUnitId);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
