package com.cmcm.cmgame.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's screens: onCreate runs hideActionBar, sets the layout of getLayoutId (when
 * given), then initViews.
 */
public class BaseActivity extends Activity {
    protected String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
            initViews();
        }
    }

    public int getLayoutId() {
        return 0;
    }

    public void hideActionBar() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    public void initViews() {
    }
}
