/*
 * Opens the feedback web page. start packs the url and title into intent extras and launches the
 * activity. onCreate sets the title only after the parent's onCreate has run.
 */
package com.cmcm.cmgame.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The feedback page. */
public class FeedBackWebActivity extends TransparentWebViewActivity {
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, FeedBackWebActivity.class);
        intent.putExtra("key_target_url", url);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getIntent().getStringExtra("key_title"));
    }
}
