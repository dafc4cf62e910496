package com.quick.gamebox.api;

/**
 * Answer of an ApiSigner call: the raw JSON body, or an error text.
 */
public interface ResponseCallback {
    void onSuccess(Object result);

    void onFailure(String error);
}
