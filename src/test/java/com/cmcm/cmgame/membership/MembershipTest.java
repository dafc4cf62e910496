/*
 * Robolectric tests of VIP membership: fetching and caching a user's member info from the local
 * server, the no-user case, and how PayWebViewClient handles WeChat pay links. The SDK starts with
 * a config that turns showVip on, and tearDown resets the uid and VIP flags because they outlive
 * each test in the process.
 */
package com.cmcm.cmgame.membership;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.CmGameTestSupport;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.bean.IUser;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    private CmGameServer server;

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk("{\"showVip\":true}");
    }

    @After
    public void tearDown() {
        // the SDK keeps the VIP state for the process: leave the next tests a non-VIP start
        AppContext.setUid(0);
        // With uid 0 this takes the no-user path checked by noUserMeansNoVipRequest, which leaves
        // no cached info.
        MemberInfoManager.fetchMemberInfo(new MemberCallbackAdapter() {
        });
        AppContext.updateMemberStatus(false, false, 0, 0);
    }

    @Test
    public void vipInfoOfTheLoggedInUserIsFetchedAndCached() throws Exception {
        AccountManager.getInstance().login(null);
        await(() -> AccountManager.getInstance().isLogin());
        long uid = AccountManager.getInstance().getUserId();
        // The server answers this uid as VIP with level 2, the level asserted below.
        server.setVip(uid, true, 2, 1900000000L);
        // Clears the VIP flag so the await below can only pass once the refresh has written the
        // new status.
        AppContext.updateMemberStatus(false, false, 0, 0);
        AppContext.setUid(uid);
        MemberInfoManager.scheduleRefresh();
        await(() -> AppContext.isVip());
        assertTrue(MemberInfoManager.getCachedInfo().isVip());
        assertEquals(2, MemberInfoManager.getCachedInfo().getBase().getLevel());
        assertEquals(uid, MemberInfoManager.getCachedInfo().getUid());
    }

    @Test
    public void noUserMeansNoVipRequest() throws Exception {
        AppContext.setUid(0);
        // Both the in-memory uid and the stored uid are zero, so neither supplies a user id.
        PreferenceUtils.putLong(IUser.UID, 0);
        MemberInfoManager.fetchMemberInfo(new MemberCallbackAdapter() {
        });
        // Checked right after the call: the cache stays empty.
        assertEquals(null, MemberInfoManager.getCachedInfo());
    }

    @Test
    public void weixinPayWithoutWeChatToastsAndWithWeChatOpensIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayWebViewClient client = new PayWebViewClient(activity);
        WebView view = new WebView(activity);

        // An ordinary https page returns false and loads in the WebView, while the weixin link is
        // taken over and returns true.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay.example/order"));
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepay=1"));
        // The toast is posted to the main looper, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cmgame_sdk_membership_failed_no_wx_install), ShadowToast.getTextOfLatestToast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing com.tencent.mm on the shadow package manager moves the client past the
        // missing-WeChat toast to the login check.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        AppContext.setUid(0);
        PreferenceUtils.putLong(IUser.UID, 0);
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepay=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cmgame_sdk_membership_failed_no_login), ShadowToast.getTextOfLatestToast());

        // Only the in-memory uid is set while the stored uid stays 0, and that is enough for the
        // client to open the link with an ACTION_VIEW Intent.
        AppContext.setUid(42);
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepay=1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://wap/pay?prepay=1", started.getDataString());
    }
}
