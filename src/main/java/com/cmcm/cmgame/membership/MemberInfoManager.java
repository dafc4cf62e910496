/*
 * Fetches the signed-in user's membership record from the service, caches it in a static field,
 * and answers queries from that cache. A fetch checks the URL and user id, then posts a JSON
 * request. A successful response is stored under the shared lock before the callback runs, and a
 * failed or non-zero response is tried once more after a short delay. scheduleRefresh runs a fetch
 * on a pool thread and copies the result into AppContext, while getCachedInfo and hasToolBenefit
 * read the cache under the same lock.
 */
package com.cmcm.cmgame.membership;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.cmgame.membership.bean.Benefit;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.ThreadPoolUtil;
import com.google.gson.Gson;

import okhttp3.RequestBody;

public class MemberInfoManager {

    /**
     * Holds the last successful response, or null before any success or after a fetch found no
     * valid uid. It is read and written only while holding lock.
     */
    private static MemberInfoRes cachedInfo;
    private static final Object lock = new Object();

    static void fetchMemberInfo(MemberStatusCallback callback) {
        fetchMemberInfoWithRetry(callback, true);
    }

    /**
     * canRetry allows exactly one extra attempt: the retry passes false, so a second failure ends
     * the chain. The callback runs only on a zero ret, and every failure path just logs.
     */
    static void fetchMemberInfoWithRetry(final MemberStatusCallback callback, final boolean canRetry) {
        Log.d("member_req", "get member info");
        final String memberUrl = AppContext.serviceUrl("https://service.example/vip/base/info");
        if (TextUtils.isEmpty(memberUrl)) {
            Log.i("member_req", "error url: " + memberUrl);
            return;
        }

        synchronized (lock) {
            long curUid = AppContext.getUid();
            // A uid below 1 means there is no usable account, so the stale cache is dropped and no
            // request is sent.
            if (curUid < 1) {
                Log.i("member_req", "not viable uid served");
                cachedInfo = null;
                return;
            }
        }

        final String requestContent = HttpUtil.buildRequestJson();
        HttpUtil.post(memberUrl, null, RequestBody.create(HttpUtil.JSON_MEDIA_TYPE, requestContent), new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                Gson gson = new Gson();
                MemberInfoRes memberInfoRes = gson.fromJson(content, MemberInfoRes.class);
                if (memberInfoRes.getRespCommon() == null) {
                    Log.e("member_req", "get member info failed");
                    return;
                }

                int ret = memberInfoRes.getRespCommon().getRet();
                if (ret == 0) {
                    Log.i("member_req", "get member info success");
                    synchronized (lock) {
                        // The uid is stamped when the reply arrives. The cache is set before the
                        // callback, so a callback that reads getCachedInfo sees this response.
                        memberInfoRes.setUid(AppContext.getUid());
                        cachedInfo = memberInfoRes;
                    }
                    callback.onMemberStatus(memberInfoRes.isVip(), memberInfoRes.isFirst(),
                            memberInfoRes.getBase().getLevel(), memberInfoRes.getBase().getDeadline());
                } else {
                    Log.e("member_req", "get member info failed，ret: " + ret
                          + "-" + memberInfoRes.getRespCommon().getMsg());
                    if (canRetry) {
                        retryFetch(callback);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("member_req", "get member info failed", throwable);
                if (canRetry) {
                    retryFetch(callback);
                }
            }
        });
    }

    private static void retryFetch(final MemberStatusCallback callback) {
        Log.i("member_req", "get member info try again");
        // Waits 200 ms on the main looper before the single repeat attempt.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchMemberInfoWithRetry(callback, false);
            }
        }, 200);
    }

    public static void scheduleRefresh() {
        if (!AppContext.isMembershipEnabled()) {
            return;
        }
        ThreadPoolUtil.execute(new ThreadPoolUtil.NamedRunnable() {
            @Override
            public String getName() {
                return "pullMembershipData";
            }

            @Override
            public void run() {
                fetchMemberInfo(new MemberCallbackAdapter() {
                    @Override
                    public void onMemberStatus(boolean vip, boolean first, int level, long deadline) {
                        synchronized (lock) {
                            AppContext.updateMemberStatus(vip, first, level, deadline);
                        }
                    }
                });
            }
        });
    }

    public static MemberInfoRes getCachedInfo() {
        synchronized (lock) {
            return cachedInfo;
        }
    }

    // 判断Benefit里是否有道具权益
    public static boolean hasToolBenefit() {
        synchronized (lock) {
            // Returns true as soon as any tool benefit has a positive count. For example, counts
            // [0, 2] give true, while [0, 0], an empty array or no cache give false.
            if (cachedInfo == null || cachedInfo.getToolBenefits() == null || cachedInfo.getToolBenefits().length == 0) {
                return false;
            }
            Benefit[] tools = cachedInfo.getToolBenefits();
            for (Benefit benefit : tools) {
                if (benefit.getNum() > 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
