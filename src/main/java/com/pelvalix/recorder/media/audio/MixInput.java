/*
 * Describes one background music clip: file path, name, the music span to play, the video span it
 * covers (both microseconds), volume and loop.
 */
package com.pelvalix.recorder.media.audio;

import android.util.Pair;

public class MixInput {
    public String path;
    public String name;
    public Pair<Long, Long> musicRange; // in us
    public Pair<Long, Long> videoRange; // in us
    public float volume = 1f;
    public boolean loop;

    @Override
    public String toString() {
        return "name:"+ name+
                "\nrangeUsInMusic:" + (musicRange == null ? -1L : musicRange.first) + " "+ (musicRange == null ? -1L : musicRange.second)+
                "\nrangeUsInVideo:" + videoRange.first + " "+ videoRange.second +
                "\nloop:" + loop;
    }
}
