/*
 * Opens MainActivity and closes itself right away. onCreate first reports
 * "key_gudie_notify_click", then starts MainActivity and calls finish(), so this screen never
 * stays in the back stack.
 */
package com.quick.gamebox.tabfragment;

import android.content.Intent;
import android.os.Bundle;

import com.jalmezo.mbox.R;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.report.EventReporter;

public class ProxyActivity extends BaseActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventReporter.getInstance().reportEvent("key_gudie_notify_click");

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_proxy;
    }


}
