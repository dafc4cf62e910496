package com.zensavan;

import android.content.Intent;
import android.os.Looper;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ShellTestSupport;
import com.tencent.mmkv.MMKV;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchEntryTest {
    private ActivityController<MainActivity> start() throws Exception {
        ShellTestSupport.server();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
    @Test public void a_plain() throws Exception {
        ShellTestSupport.clearMmkv();
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        start();
    }
    @Test public void b_newIntent() throws Exception {
        ShellTestSupport.clearMmkv();
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        ActivityController<MainActivity> c = start();
        c.pause();
        c.newIntent(new Intent().putExtra("key_tab", "settings"));
        c.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
    @Test public void c_stored() throws Exception {
        ShellTestSupport.clearMmkv();
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MMKV.defaultMMKV().encode("key_extry_type", "settings");
        start();
    }
}
