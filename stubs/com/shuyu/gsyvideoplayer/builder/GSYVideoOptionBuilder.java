// Stand-in for GSYVideoPlayer's GSYVideoOptionBuilder (library not served): collects options, build() applies them to a player.
package com.shuyu.gsyvideoplayer.builder;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoOptionBuilder {
    private String url;
    private String videoTitle;
    private String playTag = "";
    private int playPosition = -22;
    private long seekOnStart = -1;
    private boolean cacheWithPlay;
    private boolean isTouchWiget = true;
    private boolean rotateViewAuto = true;
    private boolean lockLand;
    private boolean needShowWifiTip = true;
    private boolean showFullAnimation = true;
    private boolean needLockFull;
    private boolean autoFullWithSize;
    private boolean thumbPlay;
    private VideoAllCallBack videoAllCallBack;

    public GSYVideoOptionBuilder setUrl(String url) { this.url = url; return this; }
    public GSYVideoOptionBuilder setVideoTitle(String videoTitle) { this.videoTitle = videoTitle; return this; }
    public GSYVideoOptionBuilder setPlayTag(String playTag) { this.playTag = playTag; return this; }
    public GSYVideoOptionBuilder setPlayPosition(int playPosition) { this.playPosition = playPosition; return this; }
    public GSYVideoOptionBuilder setSeekOnStart(long seekOnStart) { this.seekOnStart = seekOnStart; return this; }
    public GSYVideoOptionBuilder setCacheWithPlay(boolean cacheWithPlay) { this.cacheWithPlay = cacheWithPlay; return this; }
    public GSYVideoOptionBuilder setIsTouchWiget(boolean isTouchWiget) { this.isTouchWiget = isTouchWiget; return this; }
    public GSYVideoOptionBuilder setRotateViewAuto(boolean rotateViewAuto) { this.rotateViewAuto = rotateViewAuto; return this; }
    public GSYVideoOptionBuilder setLockLand(boolean lockLand) { this.lockLand = lockLand; return this; }
    public GSYVideoOptionBuilder setNeedShowWifiTip(boolean needShowWifiTip) { this.needShowWifiTip = needShowWifiTip; return this; }
    public GSYVideoOptionBuilder setShowFullAnimation(boolean showFullAnimation) { this.showFullAnimation = showFullAnimation; return this; }
    public GSYVideoOptionBuilder setNeedLockFull(boolean needLockFull) { this.needLockFull = needLockFull; return this; }
    public GSYVideoOptionBuilder setAutoFullWithSize(boolean autoFullWithSize) { this.autoFullWithSize = autoFullWithSize; return this; }
    public GSYVideoOptionBuilder setThumbPlay(boolean thumbPlay) { this.thumbPlay = thumbPlay; return this; }
    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack videoAllCallBack) { this.videoAllCallBack = videoAllCallBack; return this; }

    /**
     * Only the options kept here reach the player; the library's builder also carries others such
     * as the cache path, request headers, thumbnail view, speed and looping, and passes the cache
     * path and headers on to setUp.
     */
    public void build(GSYBaseVideoPlayer player) {
        player.setPlayTag(playTag);
        player.setPlayPosition(playPosition);
        player.setSeekOnStart(seekOnStart);
        player.setIsTouchWiget(isTouchWiget);
        player.setRotateViewAuto(rotateViewAuto);
        player.setLockLand(lockLand);
        player.setNeedShowWifiTip(needShowWifiTip);
        player.setShowFullAnimation(showFullAnimation);
        player.setNeedLockFull(needLockFull);
        player.setAutoFullWithSize(autoFullWithSize);
        player.setThumbPlay(thumbPlay);
        player.setVideoAllCallBack(videoAllCallBack);
        player.setUp(url, cacheWithPlay, videoTitle);
    }
}
