/*
 * Lists two constants, each holding a mobile country code string that getMcc returns.
 */
package com.zensavan.scene.carrier;

/**
 * 中国大陆运营商列表
 */
public enum ChinaCarrier {
    CN1("460"),
    CN2("461");
    private String mcc;

    ChinaCarrier(String mcc) {
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
