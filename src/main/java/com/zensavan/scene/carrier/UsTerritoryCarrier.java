/*
 * Twelve constants pair a two-letter country code with a mobile country code string; seven of them
 * share one country code but differ in code, and getMcc gives a constant's code.
 */
package com.zensavan.scene.carrier;

/**
 * 美国及其属地
 */
public enum UsTerritoryCarrier {
    USA1("US", "310"),
    USA2("US", "311"),
    USA3("US", "312"),
    USA4("US", "313"),
    USA5("US", "314"),
    USA6("US", "315"),
    USA7("US", "316"),
    PUERTO_RICO("PR", "330"),
    VIRGIN_ISLANDS("VI", "332"),
    NORTHERN_MARIANA_ISLANDS("MP", "534"),
    GUAM("GU", "535"),
    SAMOA("AS", "544");
    private String countryCode;
    private String mcc;

    UsTerritoryCarrier(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return mcc;
    }

}
