/*
 * Hosts the settings fragment in its content container and adds a fresh instance each time the
 * activity is created.
 */
package com.zensavan.setting;

import android.os.Bundle;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;

public class RecoderSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_settings_activity);
        setupViews();
        getSupportFragmentManager().beginTransaction().add(R.id.durec_settings_content, RecoderSettingsFragment.newInstance()).commitAllowingStateLoss();
        // Runs the add right away, so the fragment exists by the time onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Dropping the saved fragment state keeps a recreated activity from restoring the old
            // fragment alongside the new one that onCreate adds.
            outState.remove("android:support:fragments");
        }
    }

    private void setupViews() {
    }

    @Override
    public String getActivityAlias() {
        return "RecoderSettingsActivity";
    }
}
