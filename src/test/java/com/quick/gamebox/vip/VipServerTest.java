/*
 * Drives the game box app's VIP and social features against a local GameBoxServer under
 * Robolectric. It redeems invite codes through MemberActivity, grants days through AddDaysApi,
 * follows a user through AttentionRequester and fetches the open-game switch through
 * SplashManager. Results are read back from toasts, from values the app caches in the default
 * MMKV, and from the server's own user records and request log. The server comes from
 * ShellTestSupport, and MMKV is emptied before each test.
 */
package com.quick.gamebox.vip;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.SplashManager;
import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.api.AttentionRequester;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.tabfragment.MemberActivity;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import servers.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class VipServerTest {
    /**
     * Local server handle; tests add users, flip the open-game switch and inspect recorded
     * requests through it.
     */
    private GameBoxServer server;

    @Before
    public void setUp() throws Exception {
        server = ShellTestSupport.server();
        // Empties MMKV so cached values such as vip_left_day and key_game_is_open come only from
        // what this test does.
        ShellTestSupport.clearMmkv();
    }

    /**
     * Types a code into the redeem field, taps the check button and returns the first toast shown
     * afterwards. The toast list is reset first so that a toast from an earlier step cannot
     * satisfy the wait.
     */
    private String redeem(MemberActivity activity, String code) throws Exception {
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.input_et_code)).setText(code);
        activity.findViewById(R.id.member_fragment_check_code).performClick();
        ShellTestSupport.waitFor(() -> ShellTestSupport.latestToastText() != null);
        return ShellTestSupport.latestToastText();
    }

    @Test
    public void membership_ownCode_copy_andRedeemAnswers() throws Exception {
        MemberActivity activity = Robolectric.buildActivity(MemberActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.member_fragment_invite_code);
        // The invite code field fills asynchronously, so the test waits for non-empty text before
        // reading the user's own code.
        assertTrue(ShellTestSupport.waitFor(() -> code.getText().length() > 0));
        String ownCode = code.getText().toString();
        // the one app client keeps one device token for the whole run, so earlier tests may have granted days
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().containsKey("vip_left_day")));
        // Baseline for the later check, which expects exactly one more day after a successful
        // redemption.
        int daysBefore = MMKV.defaultMMKV().decodeInt("vip_left_day", 0);

        activity.findViewById(R.id.member_fragment_copy_btn).performClick();
        // Copying reports success through a toast that is read straight after the click, with no
        // wait.
        assertEquals(activity.getString(R.string.copy_sucess), ShellTestSupport.latestToastText());

        String unright = activity.getString(R.string.invite_code_unright);
        // The user's own code and an unknown code both produce the same invite_code_unright toast.
        assertEquals("2101 own code", unright, redeem(activity, ownCode));
        assertEquals("2100 unknown code", unright, redeem(activity, "NOPE"));

        JSONObject friend = server.addUser("friend-token", "friend");
        // A fresh friend's vcode is accepted, and afterwards the cached day count must reach
        // daysBefore + 1.
        assertEquals("+1天VIP会员", redeem(activity, friend.getString("vcode")));
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeInt("vip_left_day", 0) == daysBefore + 1));
        // Once the code is redeemed, the friend's server record is expected to show 2 awarded
        // days.
        assertEquals(2, server.findUser(friend.getString("userId")).getInt("totalAwardedDays"));

        // Redeeming the same friend code a second time gives the already-invited message instead
        // of more days.
        assertEquals(activity.getString(R.string.user_have_been_invite), redeem(activity, friend.getString("vcode")));
    }

    @Test
    public void addDays_grantsVipDaysOnTheServerAndCachesThem() throws Exception {
        // One-element array so the anonymous callback can hand its result out; null means no
        // answer has come yet.
        final String[] answer = new String[1];
        new AddDaysApi().addDays(1, new AddDaysApi.AddDaysCallback() {
            @Override
            public void onSuccess(String msg) {
                answer[0] = "ok " + msg;
            }

            @Override
            public void onFailure(String errorMsg) {
                answer[0] = "fail " + errorMsg;
            }
        });
        assertTrue(ShellTestSupport.waitFor(() -> answer[0] != null));
        // The success message is expected to be the day count passed in, 1, which gives "ok 1".
        assertEquals("ok 1", answer[0]);
        // The cached day count must be at least the one day just granted.
        assertTrue(MMKV.defaultMMKV().decodeInt("vip_left_day", 0) >= 1);

        // Fetching the user states must then fill vip_total_count from the server; this is waited
        // for because the request is asynchronous.
        VipModuleRequest.getInstance().getUserStates(RuntimeEnvironment.getApplication());
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeInt("vip_total_count", 0) >= 1));
    }

    @Test
    public void follow_createsOneFanAndFailsForUnknownUser() throws Exception {
        JSONObject creator = server.addUser("creator-token", "creator");
        final int[] followed = {0};
        AttentionRequester.AttentionCallback callback = new AttentionRequester.AttentionCallback() {
            @Override
            public void onFollowSuccess(int type) {
                followed[0] = type;
            }

            @Override
            public void onFollowFailed(String errorMsg) {
                followed[0] = -1;
            }
        };
        new AttentionRequester().requestAttention(creator.getString("userId"), 1, callback);
        assertTrue(ShellTestSupport.waitFor(() -> followed[0] != 0));
        assertEquals(1, followed[0]);
        assertEquals(1, server.findUser(creator.getString("userId")).getInt("fansNum"));

        followed[0] = 0;
        ShadowToast.reset();
        new AttentionRequester().requestAttention("999999", 1, callback);
        assertTrue(ShellTestSupport.waitFor(() -> ShellTestSupport.latestToastText() != null));
        assertEquals("请求出错请重试", ShellTestSupport.latestToastText());
        assertEquals("a refused follow calls neither callback", 0, followed[0]);
    }

    @Test
    public void remoteSwitch_configLcOpensGames() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
        // Puts test-channel into the application metadata bundle in the shadow package manager;
        // the test later expects this value as the lc query the app sends.
        Bundle meta = new Bundle();
        meta.putString("6fab3b00", "test-channel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
        // With the switch on, requestOpenGame must end by caching key_game_is_open as true.
        server.setOpenGame(true);
        SplashManager.getInstance().requestOpenGame();
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeBool("key_game_is_open", false)));
        String lc = null;
        // Scans every recorded request and keeps the lc query of the last config/lc call, so the
        // assertion sees the channel the app sent.
        for (GameBoxServer.Request request : server.getRequests()) {
            if (request.path.equals("config/lc")) {
                lc = request.query.get("lc");
            }
        }
        assertEquals("test-channel", lc);
        server.setOpenGame(false);
    }
}
