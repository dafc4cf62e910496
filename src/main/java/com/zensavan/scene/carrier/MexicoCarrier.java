/*
 * Pairs one constant with a country code and a mobile country code string, which getMcc returns.
 */
package com.zensavan.scene.carrier;

public enum MexicoCarrier {
    MX("MX", "334");
    private String countryCode;
    private String mcc;

    MexicoCarrier(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
