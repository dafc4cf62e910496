/*
 * Shows the community screen, where tapping the group text copies the group number to the
 * clipboard and confirms with a toast.
 */
package com.quick.gamebox.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;

/**
 * 社群：玩家群号，点击复制。
 */
public class MineSocialActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_social;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.social_back).setOnClickListener(v -> finish());
        final TextView group = findViewById(R.id.social_group);
        group.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The copied text comes from the string resource, not from the TextView, so the two
            // must be kept in step by hand.
            clipboard.setPrimaryClip(ClipData.newPlainText("group", getString(R.string.social_group_number)));
            // The toast shows on every tap, since nothing checks whether setPrimaryClip worked.
            Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
        });
    }
}
