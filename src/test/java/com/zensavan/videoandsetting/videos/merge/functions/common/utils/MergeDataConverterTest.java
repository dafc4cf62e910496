/*
 * Tests MergeDataConverter.convert, which turns an edited MergeUnit into a
 * VideoStitcher.StitchConfig. The clip and unit helpers build items from a type, path, width,
 * height and duration in milliseconds. The tests check that the config holds the clips' sources in
 * order, with times in microseconds, and a canvas size derived from the clips, their crop and the
 * canvas ratio. They also check that music snippets become MixInput filters, that speed segments
 * become SpeedConfig effects, and that clip backgrounds become overlays. A unit without clips
 * converts to null.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.robolectric.RuntimeEnvironment;

import com.pelvalix.recorder.media.VideoStitcher;
import com.pelvalix.recorder.media.audio.MixInput;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.model.BgImageInfo;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.toolview.PicturesShowView;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model.MergeCanvasInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.crop.model.CropInfo;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.model.RotationInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;

import static com.zensavan.videoandsetting.videos.merge.functions.MergeTestData.clip;
import static com.zensavan.videoandsetting.videos.merge.functions.MergeTestData.unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The saved video's merge config, as MergeDataConverter.convert builds it from the edited unit.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeDataConverterTest {

    /**
     * convert runs only after the application context has been installed in AppContextHolder.
     */
    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void save_oneSourcePerClipInOrder_sizeFromLongestClip() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1920, 1080, 10_000);
        MergeItem image = clip(MergeItem.TYPE_IMAGE, "/sdcard/b.jpg", 4000, 3000, 2_000);
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(unit(video, image));

        assertEquals(1920, config.width);
        assertEquals(1080, config.height);
        assertEquals(2, config.sources.size());
        VideoStitcher.StitchSource first = config.sources.get(0);
        assertEquals("/sdcard/a.mp4", first.source);
        // kind is 1 for the video clip here and 16 for the image clip below.
        assertEquals(1, first.kind);
        assertEquals(0L, first.startTimeUs);
        // Durations scale from milliseconds to microseconds: 10 000 ms becomes 10 000 000 µs.
        assertEquals(10_000_000L, first.endTimeUs);
        VideoStitcher.StitchSource second = config.sources.get(1);
        assertEquals("/sdcard/b.jpg", second.source);
        assertEquals(16, second.kind);
        assertEquals(2_000_000L, second.endTimeUs);
        // Without music snippets the filter list stays empty.
        assertTrue(config.filters.isEmpty());
    }

    @Test
    public void save_imageOnly_smallSideCappedAt1080() {
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(
                unit(clip(MergeItem.TYPE_IMAGE, "/sdcard/big.jpg", 4000, 3000, 2_000)));
        assertEquals(1440, config.width);
        assertEquals(1080, config.height);
    }

    @Test
    public void save_landscapeClipOnPortraitCanvas_smallSideCappedAt1080() {
        MergeUnit unit = unit(clip(MergeItem.TYPE_VIDEO, "/sdcard/l.mp4", 1920, 1080, 9_000));
        unit.getCanvasInfo().setDecideId(MergeCanvasInfo.ID_9_TO_16);
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(unit);
        assertEquals(1080, config.width);
        assertEquals(1920, config.height);
    }

    @Test
    public void save_withoutClips_givesNoConfig() {
        assertNull(MergeDataConverter.convert(new MergeUnit()));
    }

    @Test
    public void trim_keepsRange_orCutsMiddleOut() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1280, 720, 10_000);
        video.trimInfo.trimMode = MergeItem.TRIM_MODE_TRIM;
        video.setRangeTime(2_000, 6_500);
        VideoStitcher.StitchConfig kept = MergeDataConverter.convert(unit(video));
        assertEquals(1, kept.sources.size());
        assertEquals(2_000_000L, kept.sources.get(0).startTimeUs);
        assertEquals(6_500_000L, kept.sources.get(0).endTimeUs);

        video.trimInfo.trimMode = MergeItem.TRIM_MODE_RM_MID;
        VideoStitcher.StitchConfig cut = MergeDataConverter.convert(unit(video));
        assertEquals(2, cut.sources.size());
        assertEquals(0L, cut.sources.get(0).startTimeUs);
        assertEquals(2_000_000L, cut.sources.get(0).endTimeUs);
        assertEquals(6_500_000L, cut.sources.get(1).startTimeUs);
        assertEquals(10_000_000L, cut.sources.get(1).endTimeUs);
    }

    @Test
    public void speed_segmentsOtherThan1xBecomeSpeedConfigsInMicroseconds() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1280, 720, 10_000);
        video.speedInfos.add(speed(0, 2_000, 0.25f));
        video.speedInfos.add(speed(2_000, 4_000, 1f));
        video.speedInfos.add(speed(4_000, 6_000, 2f));
        VideoStitcher.StitchSource source = MergeDataConverter.convert(unit(video)).sources.get(0);
        assertEquals(2, source.videoEffects.size());
        SpeedConfig slow = (SpeedConfig) source.videoEffects.get(0);
        assertEquals(0L, (long) slow.range.first);
        assertEquals(2_000_000L, (long) slow.range.second);
        assertEquals(0.25f, slow.speed, 0f);
        SpeedConfig fast = (SpeedConfig) source.videoEffects.get(1);
        assertEquals(4_000_000L, (long) fast.range.first);
        assertEquals(2f, fast.speed, 0f);
    }

    @Test
    public void music_becomesMixInput_andClipVolumeGoesWithEachSource() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1280, 720, 10_000);
        video.setAudioVolume(0.3f);
        MergeUnit unit = unit(video);
        MusicSnippetInfo music = new MusicSnippetInfo();
        music.musicPath = "/sdcard/song.mp3";
        music.musicName = "song";
        music.musicStartTime = 1_000;
        music.musicEndTime = 4_000;
        music.positionLeft = 500;
        music.positionRight = 3_500;
        music.musicVolume = 0.8f;
        music.looper = true;
        unit.musicInfos.add(music);

        VideoStitcher.StitchConfig config = MergeDataConverter.convert(unit);
        assertEquals(1, config.filters.size());
        MixInput input = config.filters.get(0);
        assertEquals("/sdcard/song.mp3", input.path);
        assertEquals("song", input.name);
        assertEquals(0.8f, input.volume, 0f);
        assertTrue(input.loop);
        assertEquals(1_000_000L, (long) input.musicRange.first);
        assertEquals(4_000_000L, (long) input.musicRange.second);
        assertEquals(500_000L, (long) input.videoRange.first);
        assertEquals(3_500_000L, (long) input.videoRange.second);
        assertEquals(0.3f, config.sources.get(0).speed, 0f);
    }

    @Test
    public void crop_isPassedOn_andDecidesTheCanvas() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1920, 1080, 10_000);
        video.cropInfo = new CropInfo();
        // The crop rectangle is given as fractions of the frame: 0.25 to 0.75 of the width and the
        // full height.
        video.cropInfo.cropRect = new RectF(0.25f, 0f, 0.75f, 1f);
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(unit(video));
        assertEquals(new RectF(0.25f, 0f, 0.75f, 1f), config.sources.get(0).cropRect);
        // 960x1080 portrait crop of a landscape clip: the canvas follows the crop
        assertEquals(960, config.width);
        assertEquals(1080, config.height);
    }

    @Test
    public void rotatedClipOnItsOwnBlurredBackground_backgroundTurnsWithItAndStaysOpaque() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1920, 1080, 10_000);
        video.bgImageInfo = new BgImageInfo();
        video.bgImageInfo.type = 1;
        video.rotationInfo = new RotationInfo();
        video.rotationInfo.rotation = 90;
        BackgroundSource background = MergeDataConverter.convert(unit(video)).sources.get(0).overlay;
        assertEquals(90, background.rotation);
        assertEquals(0, background.opacity);
    }

    @Test
    public void blurredPictureBackground_staysUpright() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, "/sdcard/a.mp4", 1920, 1080, 10_000);
        video.bgImageInfo = new BgImageInfo();
        video.bgImageInfo.type = PicturesShowView.PICTURE_TYPE_RECOMMENDED;
        video.bgImageInfo.bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        video.bgImageInfo.blur = 90;
        BackgroundSource background = MergeDataConverter.convert(unit(video)).sources.get(0).overlay;
        assertEquals(0, background.rotation);
    }

    /**
     * Builds a speed segment with start and end in milliseconds, the unit convert scales to
     * microseconds.
     */
    private static SpeedSnippetInfo speed(long start, long end, float speed) {
        SpeedSnippetInfo info = new SpeedSnippetInfo();
        info.startTime = start;
        info.endTime = end;
        info.speed = speed;
        return info;
    }
}
