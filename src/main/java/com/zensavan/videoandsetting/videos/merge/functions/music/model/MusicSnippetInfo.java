/*
 * Holds one background-music snippet: which part of an audio file plays (musicStartTime to
 * musicEndTime, in ms), where it sits on the edit timeline (positionLeft to positionRight), and
 * its volume, loop flag and track. update overwrites every field from another instance. copy
 * builds a fresh instance through update, so a caller can keep a snapshot that later edits to the
 * source do not change. equals and hashCode compare content and ignore id, so two snippets with
 * different ids but the same data are equal.
 */
package com.zensavan.videoandsetting.videos.merge.functions.music.model;

import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

/**
 * 音频(BGM)片段信息.
 */
public class MusicSnippetInfo {

    /**
     * 音频片段id
     */
    public long id;

    /**
     * 音频路径
     */
    public String musicPath;

    /**
     * 音频名
     */
    public String musicName;
    /**
     * 取音频的开始时间(ms)
     */
    public long musicStartTime;
    /**
     * 取音频的结束时间(ms)
     */
    public long musicEndTime;

    /**
     * 片段左端点所在进度位置
     */
    public long positionLeft;

    /**
     * 片段右端点所在进度位置
     */
    public long positionRight;

    /**
     * 音频音量
     */
    public float musicVolume;

    /**
     * 是否循环播放
     */
    public boolean looper;

    /**
     * BGM所在轨道
     */
    public int trackIndex;

    public MusicSnippetInfo() {
    }

    /**
     * Copies all ten fields, id included, one by one; the argument must not be null or the first
     * read throws. The String fields share references with the source, which is harmless because
     * strings are immutable.
     */
    public void update(MusicSnippetInfo musicSnippetInfo) {
        this.id = musicSnippetInfo.id;
        this.musicPath = musicSnippetInfo.musicPath;
        this.musicName = musicSnippetInfo.musicName;
        this.musicStartTime = musicSnippetInfo.musicStartTime;
        this.musicEndTime = musicSnippetInfo.musicEndTime;
        this.positionLeft = musicSnippetInfo.positionLeft;
        this.positionRight = musicSnippetInfo.positionRight;
        this.musicVolume = musicSnippetInfo.musicVolume;
        this.looper = musicSnippetInfo.looper;
        this.trackIndex = musicSnippetInfo.trackIndex;
    }

    /**
     * 生成一个新的对象且保证数据相同.
     */
    public MusicSnippetInfo copy(){
        MusicSnippetInfo newInfo = new MusicSnippetInfo();
        newInfo.update(this);
        return newInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MusicSnippetInfo)) {
            return false;
        }
        MusicSnippetInfo other = (MusicSnippetInfo)obj;
        // Volume goes through EqualsUtil.floatEquals rather than ==, and id is left out, so
        // equality is about what plays and where, not about which snippet record it is.
        return TextUtils.equals(musicPath, other.musicPath)
                && TextUtils.equals(musicName, other.musicName)
                && musicStartTime == other.musicStartTime
                && musicEndTime == other.musicEndTime
                && positionLeft == other.positionLeft
                && positionRight == other.positionRight
                && EqualsUtil.floatEquals(musicVolume, other.musicVolume)
                && looper == other.looper
                && trackIndex == other.trackIndex;
    }

    /**
     * Uses the same fields as equals except id and volume, since volume equality is decided by
     * EqualsUtil.floatEquals.
     */
    @Override
    public int hashCode() {
        // A null string hashes to 0, which matches TextUtils.equals treating two nulls as equal.
        // Each long is folded by XOR-ing its high 32 bits into its low 32 bits, the same way
        // Long.hashCode does. For example, a musicStartTime of 5000 has zero high bits, so it
        // contributes 5000.
        int result = musicPath == null ? 0 : musicPath.hashCode();
        result = 31 * result + (musicName == null ? 0 : musicName.hashCode());
        result = 31 * result + (int) (musicStartTime ^ (musicStartTime >>> 32));
        result = 31 * result + (int) (musicEndTime ^ (musicEndTime >>> 32));
        result = 31 * result + (int) (positionLeft ^ (positionLeft >>> 32));
        result = 31 * result + (int) (positionRight ^ (positionRight >>> 32));
        result = 31 * result + (looper ? 1 : 0);
        result = 31 * result + trackIndex;
        return result;
    }


    @Override
    public String toString() {
        // Includes id even though equals ignores it, and puts each field on its own line for log
        // output.
        return "id:" + id
                + "\nmusicPath:" + musicPath
                + "\nmusicName:" + musicName
                + "\nmusicStartTime:" + musicStartTime
                + "\nmusicEndTime:" + musicEndTime
                + "\npositionLeft:" + positionLeft
                + "\npositionRight:" + positionRight
                + "\nmusicVolume:" + musicVolume
                + "\nlooper:" + looper
                + "\ntrackIndex:" + trackIndex + "\n";
    }
}
