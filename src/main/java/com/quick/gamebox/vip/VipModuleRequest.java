/*
 * Fetches invite-code and VIP account data from the server through RequestManager, stores the
 * parsed values in the default MMKV store, and tells weakly held listeners which kind of data
 * arrived. requestInviteCode saves the user's own code. checkInviteCode submits another user's
 * code and, when the server accepts it, chains into getUserStates. getUserStates records invite
 * counts, the user id and the remaining VIP days, which Vipmanager later reads back from the same
 * MMKV keys.
 */
package com.quick.gamebox.vip;

import android.content.Context;
import android.text.TextUtils;

import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.tencent.mmkv.MMKV;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VipModuleRequest {
    private String TAG = "VipModuleRequest";
    private static volatile VipModuleRequest mInstance = null;
    /**
     * Values passed to RequestDataBack.dataBack to say what was just stored: 1 follows
     * requestInviteCode and 3 follows getUserStates.
     */
    public static final int CODE_REQUEST_INVITE = 1;
    public static final int CODE_CHECK_INVITE = 2;
    public static final int CODE_GET_USER_STATE = 3;
    /**
     * Held weakly so a registered object can be collected without unregistering; cleared
     * references are pruned during dispatch, and every access locks on this list.
     */
    private List<WeakReference<RequestDataBack>> mListeners = new ArrayList<>();

    /**
     * Milliseconds in one day (86,400,000), the divisor that turns the expiry gap into days; it
     * still fits in an int.
     */
    private long dayMill = 24 * 60 * 60 * 1000;

    /**
     * Double-checked locking: the unlocked test skips the monitor once the instance exists, and
     * the volatile field makes the fully built object visible to other threads.
     */
    public static VipModuleRequest getInstance() {
        if (mInstance == null) {
            synchronized (VipModuleRequest.class) {
                if (mInstance == null) {
                    mInstance = new VipModuleRequest();
                }
            }
        }
        return mInstance;
    }

    /**
     * Calls each live listener while holding the list lock. Monitors are reentrant, so a listener
     * may unregister itself from dataBack on the same thread. The index advances only when slot i
     * still holds the same reference, so a removed entry lets the next one slide into i without
     * being skipped.
     */
    private void RequestdataArrive(int contentCode) {
        synchronized (mListeners) {
            for (int i = 0; i < mListeners.size(); ) {
                WeakReference<RequestDataBack> refs = mListeners.get(i);
                RequestDataBack listener = refs.get();
                // i stays put after the removal because the following entry has moved into this
                // slot.
                if (listener == null) {
                    // clear expired reference
                    mListeners.remove(i);
                    continue;
                }
                listener.dataBack(contentCode);
                if (i < mListeners.size() && mListeners.get(i) == refs) {
                    ++i;
                }
            }
        }
    }

    /**
     * Registration is by identity against each live referent, so the same object is stored once;
     * null is ignored.
     */
    public void registerDataChangeListener(final RequestDataBack listener) {
        if (listener == null) {
            return;
        }

        synchronized (mListeners) {
            for (WeakReference<RequestDataBack> ref : mListeners) {
                final RequestDataBack dataBack = ref.get();
                if (dataBack == listener) {
                    // Do not add twice
                    return;
                }
            }
            mListeners.add(new WeakReference<RequestDataBack>(listener));
        }
    }

    /**
     * Removes only the first entry whose referent is this exact object and returns at once, which
     * keeps the precomputed bound N valid; cleared references are left for RequestdataArrive to
     * prune.
     */
    public void unregisterDataChangeListener(RequestDataBack listener) {
        if (listener == null) {
            return;
        }

        synchronized (mListeners) {
            final int N = mListeners.size();
            for (int i = 0; i < N; ++i) {
                WeakReference<RequestDataBack> ref = mListeners.get(i);
                RequestDataBack l = ref.get();
                if (l == listener) {
                    mListeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Requests users/vcode with an empty map and method code 0. An empty body, a missing result
     * object or malformed JSON ends without notifying anyone, and failures are only logged.
     */
    public void requestInviteCode(final Context context) {
        HashMap<String, String> map = new HashMap<>();
        RequestManager.getInstance(context).request("users/vcode", 0, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                Logger.logDebug(TAG, "requestInviteCode sucess result is == " + result);
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonResult = jsonObject.optJSONObject("result");
                    if (jsonResult == null) {
                        return;
                    }
                    // optString yields an empty string when vcode is missing, and that empty value
                    // is still stored and announced.
                    String inviteCode = jsonResult.optString("vcode");
                    MMKV.defaultMMKV().encode("vip_invite_code", inviteCode);
                    RequestdataArrive(CODE_REQUEST_INVITE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errMsg) {
                Logger.logDebug(TAG, "requestInviteCode error result is == " + errMsg);
            }
        });
    }

    /**
     * An empty code returns before any request is made; otherwise the code goes to users/invite as
     * vcode with method code 1.
     */
    public void checkInviteCode(final Context context, String inviteCode) {
        if (TextUtils.isEmpty(inviteCode)) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("vcode", inviteCode);
        RequestManager.getInstance(context).request("users/invite", 1, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                Logger.logDebug(TAG, "CheckInviteCode sucess result is == " + result);
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString returns a nested object's JSON text, so this parse works whether
                    // message arrives as an object or as a JSON string.
                    String resultMessage = jsonObject.optString("message");
                    if (!TextUtils.isEmpty(resultMessage)) {
                        JSONObject messageObject = new JSONObject(resultMessage);
                        int code = messageObject.optInt("code");
                        // 200 shows a toast with the configured beInvitedSuc day count, reports
                        // the event and refreshes state through getUserStates; 2102 and 2100/2101
                        // show their string resources, and any other code shows nothing.
                        if (code == 200) {
                            ToastUtils.showCenterToast("+" + InviteConfigManager.getInstance().getGameConfig().beInvitedSuc + "天VIP会员");
                            EventReporter.getInstance().reportEvent("KEY_HOME_VIP_INVITE_CHECK_SUCCESS");
                            getUserStates(context);
                        } else if (code == 2102) {
                            ToastUtils.showToastResId(R.string.user_have_been_invite);
                        } else if (code == 2100 || code == 2101) {
                            ToastUtils.showToastResId(R.string.invite_code_unright);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errMsg) {
                Logger.logDebug(TAG, "CheckInviteCode error result is == " + errMsg);
            }
        });
    }

    /**
     * The stored login flag picks the endpoint: logged-in users get users/info/0 with method code
     * 0, others users/loadByToken with method code 1. Parsing runs in a Runnable handed to
     * ThreadUtils, so listener callbacks and the EventBus post come from that Runnable rather than
     * from onReqSuccess.
     */
    public void getUserStates(final Context context) {
        MMKV mmkv = MMKV.defaultMMKV();
        boolean isLogined = mmkv.decodeBool("KEY_ISLOGINSUCEESS_CODE", false);
        String api = "";
        int method = 0;
        if (isLogined) {
            api = "users/info/0";
        } else {
            method = 1;
            api = "users/loadByToken";
        }
        HashMap<String, String> map = new HashMap<>();
        RequestManager.getInstance(context).request(api, method, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqSuccess(final String result) {
                Logger.logDebug(TAG, "getUserStates sucess result is == " + result);
                ThreadUtils.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject jsonData = jsonObject.optJSONObject("result");
                            JSONObject messageObject = jsonObject.optJSONObject("message");
                            // Nothing is stored or announced unless message.code is 200; a missing
                            // message object or any other code drops the response.
                            if (messageObject != null) {
                                int code = messageObject.optInt("code");
                                if (code == 200) {
                                    int inviteCount = jsonData.optInt("inviteTimes");
                                    MMKV.defaultMMKV().encode("vip_invite_count", inviteCount);
                                    Logger.logDebug(TAG, "inviteCount is == " + inviteCount);

                                    // A missing userId reads as 0 and leaves the previously stored
                                    // id untouched.
                                    int userID = jsonData.optInt("userId", 0);
                                    if (userID != 0) {
                                        MMKV.defaultMMKV().encode("key_logined_userID", userID + "");
                                    }
                                    Logger.logDebug(TAG, "userID is == " + userID);

                                    int totalInviteCount = jsonData.optInt("totalAwardedDays", 0);
                                    MMKV.defaultMMKV().encode("vip_total_count", totalInviteCount);
                                    Logger.logDebug(TAG, "totalInviteCount is == " + totalInviteCount);

                                    long vipExpirationTime = jsonData.optLong("vipExpirationTime", 0);
                                    Logger.logDebug(TAG, "vipExpirationTime is == " + DeviceUtils.formatDateTime(vipExpirationTime));

                                    long serverTime = messageObject.optLong("serverTime");
                                    Logger.logDebug(TAG, "serverTime is == " + DeviceUtils.formatDateTime(serverTime));

                                    // Partial days round up. For example, a 36-hour gap gives
                                    // 129,600,000 / 86,400,000 = 1.5, and ceil makes it 2. A
                                    // 12-hour gap gives 0.5, which the first branch turns into 1,
                                    // and exactly 24 hours stays 1.
                                    int leftDay = 0;
                                    // Read before vip_left_day is overwritten so the expiry branch
                                    // can tell whether the VIP period has just ended.
                                    int lastLeftDay = MMKV.defaultMMKV().decodeInt("vip_left_day", 0);
                                    if (vipExpirationTime > serverTime) {
                                        long spacetime = vipExpirationTime - serverTime;
                                        double spaceDay = 1.0 * spacetime / dayMill;
                                        if (spaceDay < 1 && spaceDay > 0) {
                                            leftDay = 1;
                                        } else if (spaceDay == 0) {
                                            leftDay = 0;
                                        } else {
                                            leftDay = (int) Math.ceil(spaceDay);
                                        }
                                        MMKV.defaultMMKV().encode("vip_left_day", leftDay);
                                    } else {
                                        MMKV.defaultMMKV().encode("vip_left_day", 0);
                                        if (lastLeftDay > 0) {
                                            //表示购买和有效期结束，通知刷新
                                            EventBus.getDefault().post(new VipStatueChanageEvent(false));
                                        }
                                    }
                                    Logger.logDebug(TAG, "left day is == " + leftDay + "lastLeft day is == " + lastLeftDay);
                                    // Fired only on the 200 path and after all MMKV writes, so
                                    // listeners read the fresh values.
                                    RequestdataArrive(CODE_GET_USER_STATE);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onReqFailed(String errMsg) {
                Logger.logDebug(TAG, "getUserStates fail result is == " + errMsg);
            }
        });
    }

    public interface RequestDataBack {
        void dataBack(int code);
    }
}
