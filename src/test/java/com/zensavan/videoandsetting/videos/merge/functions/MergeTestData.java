/*
 * Builds editor model objects for merge tests: clip makes one MergeItem whose range covers its
 * whole duration, and unit gathers clips into a MergeUnit and then lets the unit pick its canvas
 * from them.
 */
package com.zensavan.videoandsetting.videos.merge.functions;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;

/**
 * Clips and units as the editor builds them from the picked media.
 */
public final class MergeTestData {
    private MergeTestData() {
    }

    public static MergeItem clip(String type, String path, int w, int h, long durationMs) {
        MergeItem item = new MergeItem();
        // A new id is drawn for each clip rather than taken from the path, so two clips of one
        // file are separate items.
        item.uniqueId = MergeUnit.generateMergeItemUniqueId();
        item.type = type;
        item.path = path;
        item.width = w;
        item.height = h;
        item.setDuration(durationMs);
        // Range 0 to durationMs leaves the clip untrimmed until a test narrows it.
        item.setRangeTime(0, durationMs);
        return item;
    }

    public static MergeUnit unit(MergeItem... items) {
        MergeUnit unit = new MergeUnit();
        for (MergeItem item : items) {
            unit.mergeItems.add(item);
        }
        // Runs only after every item is added, since the canvas is decided from the items present.
        unit.decideInitialItemForCanvasInfo();
        return unit;
    }
}
