/*
 * Tracks overlay layers and reports which are visible at a given presentation time. The
 * constructor copies the list, numbers each item by its input position, and sorts the copy by
 * range duration. getLayersAt walks that order, removes items that TimeUtil.isAfter matches, and
 * returns the visible ones in layer order. seekTo and getDuration share currentSource, the first
 * item whose src is a BitmapGrabber, and clear empties both.
 */
package com.pelvalix.recorder.media.encode.layer;

import android.util.Pair;

import com.pelvalix.recorder.media.encode.bitmap.BitmapGrabber;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayerManager {
    /**
     * Null when the constructor got a null or empty list; each method that reads it checks this
     * first and returns null, false or -1 instead.
     */
    private final List<LayerItem> layers;
    private Comparator<LayerItem> layerComparator;
    private BitmapGrabber currentSource;

    public LayerManager(List<LayerItem> items) {
        if (items != null && !items.isEmpty()) {
            layers = new ArrayList<>(items.size());
            layers.addAll(items);
            // Numbering uses the caller's order before sorting, so layer is the stacking position;
            // the caller's objects themselves are numbered, since only references are copied.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).layer = i;
            }
            Collections.sort(layers, new Comparator<LayerItem>() {
                @Override
                public int compare(LayerItem o1, LayerItem o2) {
                    return compareRange(o1, o2);
                }

                public int compareRange(LayerItem o1, LayerItem o2) {
                    // Shorter duration sorts first; the long difference is clamped to -1..1 before
                    // the int cast so a gap beyond int range cannot change sign, e.g.
                    // 5,000,000,000 - 0 becomes 1.
                    return (int) (Math.max(Math.min(TimeUtil.duration(o1.rangeUs) - TimeUtil.duration(o2.rangeUs), 1), -1));
                }
            });

            layerComparator = new Comparator<LayerItem>() {
                @Override
                public int compare(LayerItem o1, LayerItem o2) {
                    return compareLayer(o1, o2);
                }

                public int compareLayer(LayerItem o1, LayerItem o2) {
                    return Math.max(Math.min((o1.layer - o2.layer), 1), -1);
                }
            };
        } else {
            layers = null;
        }
    }

    /**
     * Walks layers in duration order and skips every item matched by neither
     * TimeUtil.isAfter nor TimeUtil.contains. Items whose range has passed are removed from layers
     * for good. Items whose range contains the time are returned sorted by layer, or null if none.
     */
    public List<LayerItem> getLayersAt(long presentationTimeUs) {
        if (layers == null) {
            return null;
        }
        List<LayerItem> render = new ArrayList<>();
        List<LayerItem> contains = new ArrayList<>();
        for (LayerItem item : layers) {
            if (TimeUtil.isAfter(presentationTimeUs, item.rangeUs)) {
                contains.add(item);
            } else if (TimeUtil.contains(presentationTimeUs, item.rangeUs)) {
                render.add(item);
            } else {
                continue;
            }
        }

        // Removal waits until after the loop because removing inside the for-each would throw
        // ConcurrentModificationException.
        layers.removeAll(contains);

        if (render.size() > 1) {
            Collections.sort(render, layerComparator);
        }
        // Sorting is skipped for a single item; an empty result yields null rather than an empty
        // list.
        return render.size() > 0 ? render : null;
    }

    public boolean hasLayerIn(Pair<Long, Long> rangeUs) {
        if (layers == null) {
            return false;
        }
        for (LayerItem item : layers) {
            if (TimeUtil.overlaps(rangeUs, item.rangeUs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The source is looked up once and reused; with no BitmapGrabber layer the time is not
     * forwarded.
     */
    public boolean seekTo(long videoTime) {
        if (currentSource == null) {
            currentSource = findSource();
        }
        if (currentSource != null) {
            currentSource.updateVideoTime(videoTime);
            return true;
        }
        return true;
    }

    public long getDuration() {
        // Searched again on every call, which also refreshes the source that seekTo uses.
        currentSource = findSource();
        if (currentSource != null) {
            return currentSource.getFrameInterval();
        }
        return -1;
    }

    private BitmapGrabber findSource() {
        if (layers == null) {
            return null;
        }
        for (LayerItem item : layers) {
            if (item.src instanceof BitmapGrabber) {
                return (BitmapGrabber) item.src;
            }
        }
        return null;
    }

    public void clear() {
        if (layers != null) {
            layers.clear();
        }
        currentSource = null;
    }
}
