/*
 * Mutable record of one mosaic snippet: its mosaic item, the time span it covers, its id and its
 * track. update overwrites these fields from another instance and shares that instance's mosaic
 * item, while copy gives the new instance its own copy of the item. equals compares all five
 * fields and hashCode mixes the four numeric ones.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.model;

import com.zensavan.videoandsetting.player.filter.mosaic.MosaicItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

public class MosaicSnippetInfo {
    public MosaicItem mosaicItem;
    public long startTime;
    public long endTime;
    public long id;
    public int trackId;

    public void update(MosaicSnippetInfo mosaicInfo) {
        this.id = mosaicInfo.id;
        this.trackId = mosaicInfo.trackId;
        this.mosaicItem = mosaicInfo.mosaicItem;
        this.startTime = mosaicInfo.startTime;
        this.endTime = mosaicInfo.endTime;
    }

    public MosaicSnippetInfo copy() {
        MosaicSnippetInfo mosaicSnippetInfo = new MosaicSnippetInfo();
        mosaicSnippetInfo.id = id;
        mosaicSnippetInfo.trackId = trackId;
        mosaicSnippetInfo.startTime = startTime;
        mosaicSnippetInfo.endTime = endTime;
        // Calls copy on mosaicItem, so a snippet with a null item cannot be copied here, whereas
        // update just shares the reference.
        mosaicSnippetInfo.mosaicItem = mosaicItem.copy();
        return mosaicSnippetInfo;
    }

    @Override
    public String toString() {
        return "id:" + id + "\ntrackId:" + trackId
                + "\nmosaicItem:" + mosaicItem
                + "\nstartTime:" + startTime + "\nendTime:" + endTime + "\n";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MosaicSnippetInfo)) {
            return false;
        }
        MosaicSnippetInfo info = (MosaicSnippetInfo) obj;
        return EqualsUtil.objectEquals(mosaicItem, info.mosaicItem)
                && id == info.id
                && trackId == info.trackId
                && startTime == info.startTime
                && endTime == info.endTime;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR of its two halves, e.g. id 0x100000002 gives 2 ^ 1 =
        // 3; mosaicItem is left out, which still agrees with equals because equal snippets share
        // these four fields.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + trackId;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }
}
