/*
 * Pairs one constant with a country code and a mobile country code string, which getMcc returns.
 */
package com.zensavan.scene.carrier;

public enum RussiaCarrier {
    RU("RU", "250");
    private String countryCode;
    private String mcc;

    RussiaCarrier(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
