/*
 * Describes one speed segment of a clip, a speed factor applied between startTime and endTime,
 * with a field copy and a field-wise equality.
 */
package com.zensavan.videoandsetting.videos.merge.functions.speed.model;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

public class SpeedSnippetInfo {

    public long id;
    public float speed;
    public long startTime;
    public long endTime;

    public void update(SpeedSnippetInfo speedInfo) {
        this.id = speedInfo.id;
        this.speed = speedInfo.speed;
        this.startTime = speedInfo.startTime;
        this.endTime = speedInfo.endTime;
    }

    @Override
    public String toString() {
        return "id:" + id + "\n" +
                "speed:" + speed + "\n" +
                "startTime:" + startTime +
                "\nendTime:" + endTime +
                "\n";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SpeedSnippetInfo)) {
            return false;
        }
        SpeedSnippetInfo speedInfo = (SpeedSnippetInfo)other;
        // The id is ignored, so two snippets with different ids but the same speed and range
        // compare equal; speed goes through EqualsUtil.floatEquals rather than ==.
        return EqualsUtil.floatEquals(this.speed, speedInfo.speed) && this.startTime == speedInfo.startTime &&
                this.endTime == speedInfo.endTime;
    }
}
