/*
 * Plain holder for one hot-search entry, filled and read through matching setters and getters,
 * with no logic of its own.
 */
package com.quick.gamebox.game.model;

/**
 * One hot-search game of the CMS config: type "1" cloud game, "2" casual game (32/64-bit APKs).
 */
public class SearchHotData {
    private int id;
    private String name;
    private String logo;
    private String pkg;
    /**
     * Kept as a string, so callers compare it with "1" or "2" as text, not as numbers.
     */
    private String type;
    /**
     * Separate download links for 32-bit and 64-bit builds; the caller picks one.
     */
    private String x32_apk_url;
    private String x64_apk_url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getX32_apk_url() {
        return x32_apk_url;
    }

    public void setX32_apk_url(String x32_apk_url) {
        this.x32_apk_url = x32_apk_url;
    }

    public String getX64_apk_url() {
        return x64_apk_url;
    }

    public void setX64_apk_url(String x64_apk_url) {
        this.x64_apk_url = x64_apk_url;
    }
}
