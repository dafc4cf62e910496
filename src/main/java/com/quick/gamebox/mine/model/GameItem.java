/*
 * A mutable bean of twelve String fields and one boolean, with a getter and setter for each and no
 * logic. Fields start as null, and selected starts as false. Nothing is checked or converted on
 * set. Values such as the counts are stored as text, so callers must parse them themselves.
 */
package com.quick.gamebox.mine.model;

/**
 * A row of plain text fields. The user screens reuse it for a profile (see UserApi): title
 * userId, iconUrl userName, gameName avatar, size attention count, version fans count, extra
 * praise count, selected "followed".
 */
public class GameItem {
    private String title;
    private String iconUrl;
    private String packageName;
    private String gameName;
    private String description;
    private String category;
    private String status;
    private String url;
    private String date;
    private String size;
    private String version;
    private String extra;
    /**
     * Stored as a plain boolean, unlike the other fields, so it is never null and reads false
     * until it is set.
     */
    private boolean selected;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getGameName() { return gameName; }
    public void setGameName(String gameName) { this.gameName = gameName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
