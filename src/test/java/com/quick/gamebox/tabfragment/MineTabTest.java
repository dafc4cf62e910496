/*
 * Exercises the mine tab of MainActivity. mineTab builds the main activity, clicks the last
 * bottom-navigation tab, idles the main looper so the fragment is attached, and returns the
 * MineFragment from the fragment manager. setUp starts the test server, clears MMKV and stores
 * agree_and_read; each test sets its other MMKV keys before the tab is opened. tap clicks a row
 * and pops the next activity started from the main activity. tearDown destroys the activity and
 * puts AkWallpaper's set flag back to false, since tests change it.
 */
package com.quick.gamebox.tabfragment;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.common.CommonWebActivity;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.up.MineUpDetailActivity;
import com.ak.AkWallpaper;
import java.util.Collections;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    /**
     * Set by mineTab; it stays null in a test that never opens the tab, which tearDown checks for.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        MMKV.defaultMMKV().encode("agree_and_read", true);
    }

    @After
    public void tearDown() {
        // destroyed so it leaves the EventBus
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AkWallpaper.setWallpaperSet(false);
    }

    /** Opens the main screen and taps the mine tab (the last one). */
    private MineFragment mineTab() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("splashAdIsShow", true)).setup();
        MainActivity activity = controller.get();
        LinearLayout tabs = activity.findViewById(R.id.layout_bottom_navigation);
        // The last child of the navigation bar is the mine tab; the idle lets the fragment switch
        // finish before fragments are searched.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                return (MineFragment) fragment;
            }
        }
        throw new AssertionError("no mine tab");
    }

    private View openMine() {
        return mineTab().getView();
    }

    /**
     * Rows start their pages through the host activity, so the intent is read from it; this
     * returns null if the click started nothing.
     */
    private Intent tap(View mine, int row) {
        mine.findViewById(row).performClick();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void mineRows_openMembershipTestPageAndSayUpToDate() {
        View mine = openMine();
        // Each tap pops exactly one started intent, so the second assert sees only the test page's
        // intent.
        assertEquals(MemberActivity.class.getName(), tap(mine, R.id.mine_vip_view).getComponent().getClassName());
        assertEquals(GameTestActivity.class.getName(), tap(mine, R.id.ceshi_tab).getComponent().getClassName());

        mine.findViewById(R.id.update_view).performClick();
        assertEquals("当前已是最新版本", ShellTestSupport.latestToastText());
    }

    @Test
    public void feedbackRow_opensTheWebPageWithItsTitle() {
        Intent web = tap(openMine(), R.id.mine_feed_view);
        assertNotNull(web);
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());

        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class, web).setup().get();
        WebView webView = page.findViewById(R.id.wv_main);
        // The page loads exactly the URL passed in its "urlStr" extra.
        assertEquals(web.getStringExtra("urlStr"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_include).getVisibility());
        assertEquals(page.getString(R.string.user_feedback), ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void wallpaperBanner_afterStoragePermission_opensTheLiveWallpaperChooser() {
        // Set before mineTab builds the tab; with it the wallpaper banner starts out visible.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MineFragment mine = mineTab();
        View banner = mine.getView().findViewById(R.id.wallPager_view);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        // The first click only asks for the write permission; no chooser has been started yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is handed straight to the fragment with request code 333, which then starts
        // the live wallpaper chooser for result with code 200.
        mine.onRequestPermissionsResult(333, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.intent.getAction());
        assertEquals(200, chooser.requestCode);

        AkWallpaper.setWallpaperSet(true);
        // Setting the flag alone hides the banner, with no further call from the test.
        assertEquals("the banner goes once the wallpaper is set", View.GONE, banner.getVisibility());
    }

    @Test
    public void wallpaperBanner_closed_staysGoneWhenTheWallpaperIsUnset() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MineFragment mine = mineTab();
        View banner = mine.getView().findViewById(R.id.wallPager_view);
        // After the close button is clicked, clearing the wallpaper flag must not bring the banner
        // back.
        mine.getView().findViewById(com.zensavan.R.id.closeImg).performClick();
        AkWallpaper.setWallpaperSet(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void recentGamesRow_listsAGamePlayedBefore() throws Exception {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // a game the backend lists: the game tab drops recent games the server no longer lists
        ContentBackend.start();
        Apps game = new Apps();
        game.setId(3);
        game.setName("Cloud Game 3");
        game.setPkg("com.cloud.game3");
        game.setType(1);
        // Saved off the main thread through offMain, then marked as used, so the tab has one
        // recent game to list.
        ShellTestSupport.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Collections.singletonList(game));
            return null;
        });
        GameManager.getInstance(RuntimeEnvironment.getApplication()).recordGameUse(game.getPkg());

        View mine = openMine();
        RecyclerView row = mine.findViewById(R.id.play_recycler);
        // The recent list fills asynchronously, so the test waits for a non-empty adapter.
        assertTrue(ShellTestSupport.waitFor(() -> row.getAdapter() != null && row.getAdapter().getItemCount() > 0));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.recent_view).getVisibility());
        // the newest game comes first
        RecyclerView.ViewHolder first = row.getAdapter().createViewHolder(row, row.getAdapter().getItemViewType(0));
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) row.getAdapter()).bindViewHolder(first, 0);
        assertEquals(game.getName(), ((TextView) first.itemView.findViewById(R.id.play_recently_name)).getText().toString());
    }

    @Test
    public void loggedIn_profileCountsComeFromTheServer_cardOpensMyPage() throws Exception {
        String token = "mine-token-" + System.nanoTime();
        // The server user gets 7 fans and 12 praises; no attention count is set, and the tab shows
        // "0" for it.
        ShellTestSupport.server().addUser(token, "Tester").put("fansNum", 7).put("praiseNum", 12);
        // Login state and token go into MMKV before the tab opens, so it can fetch the profile
        // with this token.
        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        MMKV.defaultMMKV().encode("KEY_NAME_CODE", "Tester");
        MMKV.defaultMMKV().encode("accessToken", token);

        View mine = openMine();
        TextView fans = mine.findViewById(R.id.fansNum_text);
        // The counts arrive from the server asynchronously; the other fields are checked only once
        // fans is filled in.
        assertTrue(ShellTestSupport.waitFor(() -> "7".equals(fans.getText().toString())));
        assertEquals("12", ((TextView) mine.findViewById(R.id.praiseNum_text)).getText().toString());
        assertEquals("0", ((TextView) mine.findViewById(R.id.attentionNum_text)).getText().toString());
        assertEquals("Tester", ((TextView) mine.findViewById(R.id.user_name_tv)).getText().toString());
        assertEquals(MineUpDetailActivity.class.getName(), tap(mine, R.id.mine_vip_card).getComponent().getClassName());
    }
}
