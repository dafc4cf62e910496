/*
 * Covers the time lookups used while rendering: which layers, background source and mosaic apply
 * at a given time, where overlay points land in GL coordinates, and how speed ranges change a
 * duration. Each test builds items with microsecond Pair ranges, queries them at chosen times and
 * asserts what comes back, its order, or the computed value.
 */
package com.pelvalix.recorder.media.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Pair;

import com.pelvalix.recorder.media.effect.blur.BlurShape;
import com.pelvalix.recorder.media.encode.mosaic.MosaicConfig;
import com.pelvalix.recorder.media.encode.mosaic.MosaicTimeline;

import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.pelvalix.recorder.media.encode.video.DecorationLayout;
import com.pelvalix.recorder.media.speed.SpeedHelper;
import com.pelvalix.recorder.media.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Timed overlays, backgrounds, mosaics and speed ranges pick the right item at each time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelinesTest {

    private static LayerItem<String> layer(String name, long startMs, long endMs) {
        LayerItem<String> item = new LayerItem<>();
        item.src = name;
        // Ranges are kept in microseconds, so the millisecond arguments are multiplied by 1000.
        item.rangeUs = new Pair<>(startMs * 1000, endMs * 1000);
        return item;
    }

    @Test
    public void layersShownWhileTheirRangeContainsTheTime() {
        LayerItem<String> a = layer("a", 0, 1000);
        LayerItem<String> b = layer("b", 500, 2500);
        LayerItem<String> c = layer("c", 1000, 4000);
        // The list order c, b, a sets each layer's index, and that order is what getLayersAt
        // returns.
        LayerManager manager = new LayerManager(Arrays.<LayerItem>asList(c, b, a));

        // c runs until 4 s, so it overlaps 3.5–5 s, while 4.5–5 s meets no layer.
        assertTrue(manager.hasLayerIn(new Pair<>(3500_000L, 5000_000L)));
        assertFalse(manager.hasLayerIn(new Pair<>(4500_000L, 5000_000L)));

        List<LayerItem> at700 = manager.getLayersAt(700_000);
        // ordered by layer index, which is the position in the list given
        assertEquals(Arrays.<LayerItem>asList(b, a), at700);
        // At 1.5 s, a has ended at 1 s, leaving c and b in list order.
        List<LayerItem> at1500 = manager.getLayersAt(1500_000);
        assertEquals(Arrays.<LayerItem>asList(c, b), at1500);
        // When no layer holds, the result is null rather than an empty list.
        assertNull(manager.getLayersAt(5000_000));

        // a layer without a range, as the recorder's watermark, holds at every time
        LayerItem<String> mark = new LayerItem<>();
        mark.src = "mark";
        LayerItem<String> text = layer("text", 0, 1000);
        LayerManager recording = new LayerManager(Arrays.<LayerItem>asList(mark, text));
        assertTrue(recording.hasLayerIn(new Pair<>(3500_000L, 5000_000L)));
        assertEquals(Arrays.<LayerItem>asList(mark, text), recording.getLayersAt(500_000));
        // At 60 s the text layer has ended, and only the unranged mark remains.
        assertEquals(Collections.<LayerItem>singletonList(mark), recording.getLayersAt(60_000_000));
    }

    @Test
    public void longLayerShowsBeforeAShorterLaterOneStarts() {
        LayerItem<String> title = layer("title", 0, 10000);
        LayerItem<String> sticker = layer("sticker", 5000, 6000);
        LayerManager manager = new LayerManager(Arrays.<LayerItem>asList(title, sticker));

        assertEquals(Collections.<LayerItem>singletonList(title), manager.getLayersAt(1000_000));
        // At 1 s only the title holds. At 5.5 s the sticker has started and joins it after the
        // title, in list order.
        assertEquals(Arrays.<LayerItem>asList(title, sticker), manager.getLayersAt(5500_000));
    }

    @Test
    public void overlayPositionsMapToGlCoordinates() {
        DecorationLayout.ClipRect clip = new DecorationLayout.ClipRect(-1f, 1f, -1f, 1f);
        // On a 100x100 frame, x runs from -1 at the left to 1 at the right, so 25 maps to -1 + 0.5
        // = -0.5. y runs from 1 at the top, so 25 maps to 1 - 0.5 = 0.5.
        android.graphics.PointF p = DecorationLayout.toPoint(25, 25, new Size(100, 100), clip);
        assertEquals(-0.5f, p.x, 1e-6);
        assertEquals(0.5f, p.y, 1e-6);
        // a mirrored clip runs x from right to left
        DecorationLayout.ClipRect mirrored = new DecorationLayout.ClipRect(1f, -1f, -1f, 1f);
        // With x running from 1 to -1, 0.25 maps to 1 - 0.25 × 2 = 0.5.
        assertEquals(0.5f, DecorationLayout.toX(0.25f, mirrored), 1e-6);
        // A zero second argument yields 0.
        assertEquals(0f, DecorationLayout.scaleX(10, 0, clip), 0f);
    }

    @Test
    public void backgroundQueueDropsPastSources() {
        BackgroundSource<String> first = new BackgroundSource<>();
        first.timestamps = new Pair<>(0L, 1000_000L);
        SourceQueue queue = new SourceQueue(first);
        assertSame(first, queue.takeFrame(500_000));
        // After a query at 1.5 s, past the source's end at 1 s, the queue returns null. The source
        // is dropped, so even 0–0.9 s later reports no frame.
        assertNull(queue.takeFrame(1500_000));
        assertFalse(queue.hasFrame(new Pair<>(0L, 900_000L)));
    }

    @Test
    public void speedRangesScaleDuration() {
        SpeedHelper twice = new SpeedHelper(Collections.singletonList(new SpeedConfig(new Pair<>(0L, 1000_000L), 2f)));
        // 1 s at 2x plus 9 s at 1x
        assertEquals(9500_000L, twice.getScaledDuration(0, 10_000_000L));
        assertEquals(10_000_000L, new SpeedHelper(null).getScaledDuration(0, 10_000_000L));
        // The configs are given out of order. In time order they are 1–2 s at 4x and 4–6 s at
        // 0.5x, with 1x everywhere else.
        SpeedHelper slowGap = new SpeedHelper(Arrays.asList(
                new SpeedConfig(new Pair<>(4000_000L, 6000_000L), 0.5f),
                new SpeedConfig(new Pair<>(1000_000L, 2000_000L), 4f)));
        // 1 s + 0.25 s + 2 s + 4 s + 4 s
        assertEquals(11_250_000L, slowGap.getScaledDuration(0, 10_000_000L));
        // 0–1 s lies wholly inside the 2x range, but 0–10 s does not.
        assertTrue(twice.isSpeedUpRange(0, 1000_000L));
        assertFalse(twice.isSpeedUpRange(0, 10_000_000L));
    }

    @Test
    public void mosaicTimelineKeepsTheLatestStartedMosaic() {
        Bitmap mask = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MosaicConfig late = new MosaicConfig(new Pair<>(500_000L, 2000_000L), mask, BlurShape.RECT);
        MosaicConfig early = new MosaicConfig(new Pair<>(0L, 1000_000L), mask, BlurShape.RECT);
        // The list order is late, then early, so the pick depends on start times, not on list
        // position.
        MosaicTimeline timeline = new MosaicTimeline(Arrays.asList(late, early));
        // At 0.2 s only the early mosaic has started.
        assertSame(early, timeline.takeMosaic(200_000));
        // both have started: the later start wins
        assertSame(late, timeline.takeMosaic(700_000));
        // times count from the offset
        timeline.setTimeOffset(1000_000);
        // With a 1 s offset, 2.5 s becomes 1.5 s, which is inside late's 0.5–2 s range.
        assertSame(late, timeline.takeMosaic(2500_000));
        // 3.5 s becomes 2.5 s, which is past both mosaics' ends, so nothing is returned.
        assertNull(timeline.takeMosaic(3500_000));
    }
}
