/*
 * Keeps mosaic configs sorted by start time. For each frame timestamp it returns the last config
 * whose range has started, and it drops every config whose range has ended. Dropped entries are
 * never restored, so a later call with an earlier time cannot see them. release recycles the
 * bitmaps of the entries still held.
 */
package com.pelvalix.recorder.media.encode.mosaic;

import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按时间管理马赛克配置
 */
public class MosaicTimeline {

    /**
     * Null when built from a null or empty list; takeMosaic and release both check this first.
     */
    private final List<MosaicConfig> mosaics;
    private long timeOffset;
    private MosaicConfig current; // 当前配置的引用(每次提取前清空)

    public MosaicTimeline(List<MosaicConfig> list) {
        if (list == null || list.isEmpty()) {
            mosaics = null;
        } else {
            mosaics = new ArrayList<>(list.size());
            mosaics.addAll(list);
            // 按起始时间排序
            Collections.sort(mosaics, new Comparator<MosaicConfig>() {
                @Override
                public int compare(MosaicConfig lhs, MosaicConfig rhs) {
                    return compareStart(lhs, rhs);
                }

                private int compareStart(MosaicConfig lhs, MosaicConfig rhs) {
                    // 夹逼作用，避免int溢出
                    long diff = TimeUtil.getStart(lhs.range) - TimeUtil.getStart(rhs.range);
                    // Clamps the long difference to -1, 0 or 1 instead of casting it directly; for
                    // example, a difference of 3,000,000,000 would turn negative if cast straight
                    // to int.
                    return (int) Math.max(Math.min(diff, 1), -1);
                }
            });
        }
    }

    /**
     * 设置时间戳偏移量(如转为0时刻)
     */
    public void setTimeOffset(long offset) {
        this.timeOffset = offset;
    }

    /**
     * 提取当前有效的马赛克配置，已过期的配置会被移除
     */
    public MosaicConfig takeMosaic(long timeUs) {
        if (mosaics == null) {
            return null;
        }

        // Shifts the frame time into the same origin as the ranges; for example, offset 1,000,000
        // maps frame time 1,500,000 to 500,000.
        timeUs -= timeOffset;
        current = null;
        List<MosaicConfig> used = new ArrayList<>();
        // The scan depends on the start-time sort: expired entries are collected, the last started
        // one wins, and the first entry that has not started ends the scan.
        for (MosaicConfig mc : mosaics) {
            if (TimeUtil.isExpired(timeUs, mc.range)) {
                used.add(mc);
            } else if (TimeUtil.isStarted(timeUs, mc.range)) {
                current = mc; // 保留最后一个已开始的
            } else {
                break; // 过去点已处理，未来点不用处理
            }
        }
        // Removal happens after the loop, because changing the list while iterating over it would
        // throw ConcurrentModificationException.
        mosaics.removeAll(used);
        return current;
    }

    // 清理位图等资源
    // 谨慎调用：关掉后就无法再使用喽！
    public void release() {
        if (mosaics != null) {
            for (MosaicConfig mc : mosaics) {
                mc.bitmap.recycle();
                mc.bitmap = null;
            }
        }
    }
}
