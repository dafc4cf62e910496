/*
 * Static helpers for the BGM player: one finds the snippet that covers a timeline time, and one
 * decides whether two snippets are the same music, which controls whether the player is rebuilt.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.renderview;

import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;

import java.util.List;

public class VideoEditBGMPlayerUtil {

    public static MusicSnippetInfo getMusicInPosition(List<MusicSnippetInfo> musicSnippetInfoList, int time) {

        // Entries are checked in list order, so when snippets overlap the earliest one wins. The
        // result is null when no snippet covers the time. The list must not be null.
        for (MusicSnippetInfo info : musicSnippetInfoList) {
            if (isBelong(info, time)) {
                return info;
            }
        }
        return null;
    }

    public static boolean isBelong(MusicSnippetInfo info,int time) {
        if (info == null) {
            return false;
        }
        // Both ends are inclusive: for a snippet spanning 1000 to 5000, time 5000 belongs to it
        // and 5001 does not.
        return time >= info.positionLeft && time <= info.positionRight;
    }

    public static boolean isSameMusic(MusicSnippetInfo info1, MusicSnippetInfo info2) {
        // A null on either side gives false, so a missing current snippet always counts as a
        // change of music.
        return info1 != null && info2 != null
                && info1.id == info2.id
                && TextUtils.equals(info1.musicPath, info2.musicPath)
                && TextUtils.equals(info1.musicName, info2.musicName)
                && info1.musicStartTime == info2.musicStartTime
                && info1.musicEndTime == info2.musicEndTime;
    }
}
