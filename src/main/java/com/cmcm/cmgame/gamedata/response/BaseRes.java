/*
 * Gson-mapped envelope shared by server replies. The resp_common object holds ret, msg and an
 * optional payload string, and each subclass adds its own top-level fields beside it. A reply
 * counts as successful only when ret equals 0.
 */
package com.cmcm.cmgame.gamedata.response;

import com.google.gson.annotations.SerializedName;

/**
 * Base response
 *
 */

public class BaseRes {

    /**
     * resp_common : {"ret":0,"msg":"hello"}
     */
    @SerializedName("resp_common")
    private RespCommonBean mRespCommon;

    public RespCommonBean getRespCommon() {
        return mRespCommon;
    }

    public void setRespCommon(RespCommonBean respCommon) {
        mRespCommon = respCommon;
    }

    public boolean isSuccessful() {
        // resp_common must be present: when Gson finds no such key, mRespCommon stays null and
        // this throws NullPointerException.
        return mRespCommon.ret == 0;
    }

    public boolean isNotSuccessful() {
        return !isSuccessful();
    }

    public static class RespCommonBean {
        /**
         * ret : 0
         * msg : hello
         */

        @SerializedName("ret")
        private int ret;
        @SerializedName("msg")
        private String msg;
        /**
         * The payload is kept as a raw string, with no parsing here.
         */
        @SerializedName("payload")
        private String mPayload;

        public int getRet() {
            return ret;
        }

        public void setRet(int ret) {
            this.ret = ret;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getPayload() {
            return mPayload;
        }

        public void setPayload(String payload) {
            mPayload = payload;
        }
    }


}
