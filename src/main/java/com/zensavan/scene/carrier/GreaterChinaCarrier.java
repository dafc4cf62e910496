/*
 * Maps three region constants to mobile country code strings, each returned by getMcc.
 */
package com.zensavan.scene.carrier;

public enum GreaterChinaCarrier {
    HK("454"),
    MO("455"),
    TW("466");
    private String mcc;

    GreaterChinaCarrier(String mcc) {
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
