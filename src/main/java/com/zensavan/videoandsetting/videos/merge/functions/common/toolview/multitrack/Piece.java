/*
 * Base model of one timed span on a track, with an id, track index, start and end times and a text
 * label, ordered by start time.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

/**
 * 多片段数据模型
 */
public abstract class Piece implements Comparable<Piece> {
    protected long id;
    protected int trackIndex;
    protected long startTime;
    protected long endTime;
    protected CharSequence text;

    public long getId () {
        return id;
    }

    public void setTrackIndex(int trackIndex){
        this.trackIndex = trackIndex;
    }

    public int getTrackIndex(){
        return trackIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    /**
     * Both ends count: a span 1000–3000 contains both 1000 and 3000.
     */
    public boolean in(long time) {
        return time >= startTime && time <= endTime;
    }

    /**
     * Spans that only touch do not intersect: 0–10 against 10–20 fails both tests, while 0–10
     * against 5–20 passes the second.
     */
    public boolean intersect(Piece other) {
        if (startTime > other.startTime && startTime < other.endTime)
            return true;
        return startTime <= other.startTime && endTime > other.startTime;
    }

    @Override
    public int compareTo(Piece o) {
        // Orders pieces by start time, using the difference cast to int.
        return (int) (startTime - o.startTime);
    }

    @Override
    public String toString() {
        return startTime + "-" + endTime;
    }

}
