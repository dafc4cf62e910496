/*
 * Three constants share one country code but hold different mobile country code strings, so
 * callers tell them apart through getMcc.
 */
package com.zensavan.scene.carrier;

public enum IndiaCarrier {
    IN1("IN", "404"),
    IN2("IN", "405"),
    IN3("IN", "406");
    private String countryCode;
    private String mcc;

    IndiaCarrier(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
