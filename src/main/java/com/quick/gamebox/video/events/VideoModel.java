/*
 * Holds one feed entry, either a video or an ad: its play URL, cover, duration and start offset;
 * its game link; its author; and the viewer's follow and like state for it. The list adapter reads
 * type to choose the row kind, and the video row holder reads the other fields while binding and
 * when reporting clicks. Most fields are private behind getters and setters, but several are also
 * public and are read directly by the row holder.
 */
package com.quick.gamebox.video.events;

import com.milavia.ad.sdk.h_2;
import com.quick.gamebox.game.model.Apps;

public class VideoModel {

    /**
     * Sent as "v_id" in click reports and handed to the like button to tie likes to this video.
     */
    public int id;
    public String title;
    /**
     * Play URL for the player; it also serves as the thumbnail source when cover is empty.
     */
    public String url;
    /**
     * In seconds: the row multiplies it by 1000 before formatting, and a value of 0 or less hides
     * the duration label.
     */
    public long duration;
    public String cover;
    /**
     * Package-private position at which playback starts; the row holder passes it to the player
     * before preparation.
     */
    long seekOnStart;

    /**
     * The row treats an empty value or the literal text "null" as missing and shows the app name
     * for packageName instead.
     */
    public String gameName;
    public String packageName;
    private String subtitle;
    /**
     * When non-null, the row hides its "more" share button.
     */
    private Apps app;
    /**
     * Compared with "1" (show the play-game button) and "0" (hide it) when the game feature flag
     * is on, so it must be non-null in that case.
     */
    private String playState;
    private String gameIconUrl;
    /**
     * The value "ad" makes the adapter use the ad row layout for this entry.
     */
    private String type;
    /**
     * Compared with the logged-in user's id to hide the follow button on the user's own videos and
     * to choose which profile screen to open.
     */
    private String userId;
    private String avatarUrl;
    private String authorName;
    /**
     * True hides the follow button on the row.
     */
    private boolean followed;
    private boolean liked;
    /**
     * Shown by the like button together with liked.
     */
    private int likeCount;
    /**
     * Public and also exposed by getter and setter; the row formats it for the view-count label.
     */
    public int viewCount;
    private String fileUrl;
    private String md5;

    // transient: a loaded ad object kept on the row, never part of the JSON a video is read from.
    public transient h_2 adInfo = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public long getSeekOnStart() {
        return seekOnStart;
    }

    public void setSeekOnStart(long seekOnStart) {
        this.seekOnStart = seekOnStart;
    }

    public Apps getApp() {
        return app;
    }

    public String getPlayState() {
        return playState;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }

    public String getGameIconUrl() {
        return gameIconUrl;
    }

    public void setGameIconUrl(String gameIconUrl) {
        this.gameIconUrl = gameIconUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }


    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
