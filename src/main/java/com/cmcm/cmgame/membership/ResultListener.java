/*
 * Callback that receives a stage label and an error message.
 */
package com.cmcm.cmgame.membership;

public interface ResultListener {

    void onResult(String stage, String errMsg);
}
