package com.cmcm.cmgame.membership;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.cmcm.cmgame.GameUpdateListener;
import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.user.TokenManager;
import com.cmcm.cmgame.utils.HttpUtil;

/**
 * The VIP pages' bridge: after the page switched the account, a new game token is fetched and
 * the page-specific callback hears the outcome.
 */
public abstract class MembershipBaseGameJs extends BaseGameJs {

    abstract HttpUtil.Callback createTokenCallback();

    abstract void evaluateJs(String jsStr);

    @JavascriptInterface
    public void notifyAccountSwitched() {
        final HttpUtil.Callback callback = createTokenCallback();
        TokenManager.clear();
        AccountManager.getInstance().refreshAccount();
        TokenManager.requestToken(new GameUpdateListener() {
            @Override
            public void onUpdate(String token, String errMsg) {
                if (TextUtils.isEmpty(token)) {
                    callback.onFailure(new IllegalStateException(errMsg));
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }
}
