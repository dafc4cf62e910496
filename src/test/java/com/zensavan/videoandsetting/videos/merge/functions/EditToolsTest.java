/*
 * Builds each editor tool panel on a themed context against one shared MergeMediaPlayer, drives
 * its widgets the way a user would, and captures what the panel hands to its callback. Most tests
 * then write the returned item back into its MergeUnit with updateItem. They run
 * MergeDataConverter.convert and check the stitch sources, effects and mix filters, which carry
 * times in microseconds while the edit model keeps milliseconds. setUp runs before every test, so
 * each test gets a fresh player. Other tests cover the clip volume dialog, the caption color
 * strip, the player's pause and resume states, and the mosaic prompt's timed removal.
 */
package com.zensavan.videoandsetting.videos.merge.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import com.pelvalix.recorder.media.VideoStitcher;
import com.pelvalix.recorder.media.audio.MixInput;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.ColorView;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBar;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeDataConverter;
import com.zensavan.videoandsetting.videos.merge.functions.music.toolview.BGMToolView;
import com.zensavan.videoandsetting.videos.merge.functions.music.toolview.VolumeDialog;
import com.zensavan.videoandsetting.videos.merge.functions.crop.model.CropInfo;
import com.zensavan.videoandsetting.videos.merge.functions.crop.toolview.CropToolView;
import com.zensavan.videoandsetting.videos.merge.functions.imgduration.toolview.ImageDurationToolsView;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditConfig;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview.MosaicPromptView;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview.MosaicToolView;
import com.zensavan.videoandsetting.videos.merge.functions.speed.toolview.SpeedToolView;
import com.zensavan.videoandsetting.videos.merge.functions.trim.toolview.TrimToolView;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static com.zensavan.videoandsetting.videos.merge.functions.MergeTestData.unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tool panels the editor opens for a clip (trim, speed, image duration): what the user sets
 * there comes back on confirm and reaches the saved video's merge config.
 */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest {
    /**
     * The application wrapped in an AppCompat light theme, so inflated AppCompat widgets find the
     * theme attributes they need.
     */
    private Context mContext;
    /**
     * Passed to every tool's build call; recreated in setUp for each test.
     */
    private MergeMediaPlayer mPlayer;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Initialised before the player is created on the next lines, so anything built in a test
        // already sees the holder set.
        AppContextHolder.init(app);
        mContext = new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        mPlayer = new MergeMediaPlayer(mContext);
    }

    /**
     * Builds the clip through MergeTestData with no second argument, then gives it a path ending
     * in its uniqueId, so clips in one unit have distinct paths.
     */
    private static MergeItem clip(String type, int w, int h, long durationMs) {
        MergeItem item = MergeTestData.clip(type, null, w, h, durationMs);
        item.path = "/sdcard/clip" + item.uniqueId;
        return item;
    }

    /**
     * Forces an exact 1080x800 measure and layout, so child widgets whose geometry depends on
     * width (seek bars, crop views) have real sizes before they are driven.
     */
    private static void layout(View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(1080, 800));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 800);
    }

    @Test
    public void trim_keptRangeReachesTheSavedSource() {
        // A 10 s video, so the trim bar's full range is 0..10_000 ms.
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 10_000);
        MergeUnit unit = unit(video);
        TrimToolView tool = new TrimToolView(mContext);
        MergeItem[] confirmed = new MergeItem[1];
        tool.setCallback(new TrimToolView.ITrimToolCallback() {
            @Override
            public void onConfirmClick(MergeItem item) {
                confirmed[0] = item;
            }

            @Override
            public void onDismiss() {
            }
        });
        // The fourth argument is passed as null in every build call in these tests.
        tool.build(mPlayer, unit, video, null);
        layout(tool);
        RangeSeekBar bar = tool.findViewById(R.id.merge_trim_tools_seek_bar);
        // the first draw places the cursors at the clip's range, then the user drags them
        bar.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
        // Before any drag, the right cursor sits at the clip's full length in milliseconds.
        assertEquals(10_000, bar.getRightCursorValue());
        // Keep 2 s to 6 s; cursor values share the clip's millisecond units.
        bar.setLeftCursorValue(2_000, true);
        bar.setRightCursorValue(6_000, true);
        tool.findViewById(R.id.merge_trim_confirm).performClick();

        assertNotNull(confirmed[0]);
        assertEquals(MergeItem.TRIM_MODE_TRIM, confirmed[0].trimInfo.trimMode);
        // the tool edits a copy: the clip in the editor changes only when the host takes it back
        assertEquals(0, video.trimInfo.startTime);
        // Puts the confirmed copy into the unit, so the conversion below reads the edited trim
        // rather than the untouched original.
        unit.updateItem(confirmed[0]);
        VideoStitcher.StitchSource source = MergeDataConverter.convert(unit).sources.get(0);
        // 2_000 ms becomes 2_000_000 µs: the converter multiplies millisecond times by 1000.
        assertEquals(2_000_000L, source.startTimeUs);
        assertEquals(6_000_000L, source.endTimeUs);
    }

    /** Opens the speed tool on the clip and releases the slider at its slowest end. */
    private SpeedToolView speedToolWithSlowSegment(MergeUnit unit, MergeItem video, MergeItem[] confirmed) {
        SpeedToolView tool = new SpeedToolView(mContext);
        tool.setCallback(new SpeedToolView.ISpeedToolCallback() {
            @Override
            public void onConfirm(MergeItem mergeItem) {
                confirmed[0] = mergeItem;
            }

            @Override
            public void onDismiss() {
            }
        });
        tool.build(mPlayer, unit, video, null);
        layout(tool);
        // Runs work the tool posted during build before the slider is looked up and moved.
        ShadowLooper.idleMainLooper();
        SeekBar slider = tool.findViewById(R.id.speed_seek_bar);
        // A progress change from code does not fire the start/stop tracking callbacks, so the test
        // fetches the listener through the shadow and calls onStopTrackingTouch itself.
        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        return tool;
    }

    @Test
    public void speed_sliderReleaseAddsASegmentOverTheFreeGap() {
        // An 8 s video with no speed segments, so the whole clip is the free gap.
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 8_000);
        MergeUnit unit = unit(video);
        MergeItem[] confirmed = new MergeItem[1];
        SpeedToolView tool = speedToolWithSlowSegment(unit, video, confirmed);
        tool.findViewById(R.id.merge_speed_confirm).performClick();

        assertNotNull(confirmed[0]);
        unit.updateItem(confirmed[0]);
        VideoStitcher.StitchSource source = MergeDataConverter.convert(unit).sources.get(0);
        // Exactly one effect: the segment the helper added on release.
        assertEquals(1, source.videoEffects.size());
        SpeedConfig config = (SpeedConfig) source.videoEffects.get(0);
        // Progress 0, the slowest end of the slider, gives a quarter speed.
        assertEquals(0.25f, config.speed, 0f);
        // The segment spans 0..8_000_000 µs, the full 8 s clip, because nothing else occupied the
        // timeline.
        assertEquals(0L, (long) config.range.first);
        assertEquals(8_000_000L, (long) config.range.second);
    }

    @Test
    public void speed_tapOnSegmentEditsItInTheDialog() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 8_000);
        MergeUnit unit = unit(video);
        MergeItem[] confirmed = new MergeItem[1];
        SpeedToolView tool = speedToolWithSlowSegment(unit, video, confirmed);

        // With the helper's segment already in place, this button opens the edit dialog for it;
        // the single entry checked below shows no second segment was added.
        tool.findViewById(R.id.merge_speed_add_or_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(100);
        dialog.findViewById(R.id.pos_btn).performClick();
        tool.findViewById(R.id.merge_speed_confirm).performClick();

        // The edited item keeps speed ranges in milliseconds (0..8_000), unlike the converter's
        // microseconds.
        assertEquals(1, confirmed[0].speedInfos.size());
        assertEquals(2f, confirmed[0].speedInfos.get(0).speed, 0f);
        assertEquals(0L, confirmed[0].speedInfos.get(0).startTime);
        assertEquals(8_000L, confirmed[0].speedInfos.get(0).endTime);
    }

    @Test
    public void clipVolume_dialogReportsTheChosenVolume() {
        // -1 marks that onChangeVolumeComplete has not been called yet.
        float[] chosen = {-1f};
        // A starting volume of 1f is shown as progress 100, as the next assertion checks.
        VolumeDialog dialog = new VolumeDialog(mContext, "/sdcard/a.mp4", 1f, new VolumeDialog.IVolumeListener() {
            @Override
            public void onError() {
            }

            @Override
            public void onDialogDismiss() {
            }

            @Override
            public void onChangeVolumeComplete(float volume) {
                chosen[0] = volume;
            }
        });
        SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        assertEquals(100, seekBar.getProgress());
        seekBar.setProgress(30);
        dialog.findViewById(R.id.pos_btn).performClick();
        // Progress 30 of 100 maps to 0.3.
        assertEquals(0.3f, chosen[0], 0.001f);
    }

    @Test
    public void imageDuration_appliesToOneOrAllImages() {
        // Two images of 2 s and one 5 s video; only the images should take the new duration.
        MergeItem first = clip(MergeItem.TYPE_IMAGE, 1000, 800, 2_000);
        MergeItem second = clip(MergeItem.TYPE_IMAGE, 800, 600, 2_000);
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 5_000);
        MergeUnit unit = unit(first, second, video);
        ImageDurationToolsView tool = new ImageDurationToolsView(mContext);
        // Holds the unit, the item and the applyToAll flag handed to the confirm callback.
        Object[] result = new Object[3];
        tool.setCallback(new ImageDurationToolsView.IImageToolCallback() {
            @Override
            public void onConfirmClick(MergeUnit mergeUnit, MergeItem mergeItem, boolean applyToAll) {
                result[0] = mergeUnit;
                result[1] = mergeItem;
                result[2] = applyToAll;
            }

            @Override
            public void onDismiss() {
            }
        });
        // The tool is opened on the first image.
        tool.build(mPlayer, unit, first, null);
        SeekBar seekBar = tool.findViewById(R.id.merge_image_seek_bar);
        // 0..99 is 0.1 s .. 10 s
        seekBar.setProgress(99);
        assertEquals("10.0s", ((TextView) tool.findViewById(R.id.merge_image_cur_duration)).getText().toString());
        seekBar.setProgress(0);
        assertEquals("0.1s", ((TextView) tool.findViewById(R.id.merge_image_cur_duration)).getText().toString());
        // By the 0.1 s step, 0.1 + 24 × 0.1 gives 2.5 s (and 0.1 + 99 × 0.1 gives the 10.0 s shown
        // above).
        seekBar.setProgress(24);
        ((CheckBox) tool.findViewById(R.id.merge_image_checkbox)).setChecked(true);
        tool.findViewById(R.id.merge_image_confirm).performClick();

        assertTrue((Boolean) result[2]);
        MergeUnit edited = (MergeUnit) result[0];
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(edited);
        // Both images end at 2_500_000 µs and the video keeps its own 5_000_000 µs.
        assertEquals(2_500_000L, config.sources.get(0).endTimeUs);
        assertEquals(2_500_000L, config.sources.get(1).endTimeUs);
        assertEquals(5_000_000L, config.sources.get(2).endTimeUs);
        // The returned item reports its new duration in milliseconds.
        assertEquals(2_500L, ((MergeItem) result[1]).getDuration());
    }
    @Test
    public void music_pickedSongBecomesALoopedPieceAndMixInput() {
        // A 20 s video with audio, four times the 5 s song below.
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 20_000);
        video.setHasAudio(true);
        MergeUnit unit = unit(video);
        BGMToolView tool = new BGMToolView(mContext);
        View[] toolbar = new View[1];
        MergeUnit[] confirmed = new MergeUnit[1];
        tool.setCallback(new BGMToolView.IBGMToolCallback() {
            @Override
            public void onConfirm(MergeUnit mergeUnit) {
                confirmed[0] = mergeUnit;
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onDismissExtraView() {
            }

            @Override
            public void onShowExtraView(View view) {
                toolbar[0] = view;
            }

            @Override
            public void changeVideoVolume(float audioVolume) {
            }
        });
        tool.build(mPlayer, unit, video, null);
        layout(tool);
        AudioInfo song = new AudioInfo();
        song.setPath("/sdcard/song.mp3");
        song.setName("song");
        song.setDuration(5_000);
        ArrayList<AudioInfo> picked = new ArrayList<>();
        picked.add(song);
        // Request code 1003 with the picked list under "SELECTED_MEDIAS", the form the picker
        // result takes here; the tool then shows its music toolbar through onShowExtraView.
        tool.onActivityResult(1003, new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));

        assertNotNull(toolbar[0]);
        SeekBar musicVolume = toolbar[0].findViewById(R.id.merge_bgm_toolbar_music_seek_bar);
        // Progress 80 becomes a 0.8 music volume.
        musicVolume.setProgress(80);
        toolbar[0].findViewById(R.id.merge_bgm_toolbar_confirm).performClick();

        assertNotNull(confirmed[0]);
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(confirmed[0]);
        // Exactly one mix input: the picked song.
        assertEquals(1, config.filters.size());
        MixInput input = config.filters.get(0);
        assertEquals("/sdcard/song.mp3", input.path);
        assertEquals(0.8f, input.volume, 0.001f);
        assertTrue(input.loop);
        // The song's 5 s becomes the end of its music range, in microseconds.
        assertEquals(5_000_000L, (long) input.musicRange.second);
        // looping fills the timeline from the pointer to its end
        assertEquals(20_000_000L, (long) input.videoRange.second);
    }
    @Test
    public void crop_ratioButtonsSetTheCropKept() throws Exception {
        // A real 1000x800 PNG on disk, matching the clip's declared size, so the crop view has an
        // image at the clip's path.
        File picture = File.createTempFile("crop", ".png");
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MergeItem image = clip(MergeItem.TYPE_IMAGE, 1000, 800, 2_000);
        image.path = picture.getPath();
        MergeUnit unit = unit(image);
        // The player is laid out before its crop image view is handed to the tool.
        layout(mPlayer);
        CropToolView tool = new CropToolView(mContext);
        tool.setCropImageView(mPlayer.getCropImageView());
        MergeItem[] confirmed = new MergeItem[1];
        tool.setCallback(new CropToolView.ICropToolCallback() {
            @Override
            public void onConfirm(MergeItem mergeItem) {
                confirmed[0] = mergeItem;
            }

            @Override
            public void onDismiss() {
            }
        });
        tool.build(mPlayer, unit, image, null);
        // Runs the work posted by build, then lays the player out again so the crop view is sized
        // after it.
        ShadowLooper.idleMainLooper();
        layout(mPlayer);
        tool.findViewById(R.id.durec_crop_ratio_1_1_btn).performClick();
        tool.findViewById(R.id.merge_crop_confirm).performClick();

        assertNotNull(confirmed[0]);
        assertEquals(CropInfo.TYPE_1To1, confirmed[0].cropInfo.typeRatio);
        RectF crop = confirmed[0].cropInfo.cropRect;
        // The rect is checked in relative units: width × 1000 equals height × 800 only when the
        // crop is square in pixels, allowing 8 for rounding.
        assertEquals(crop.width() * 1000, crop.height() * 800, 8f);
        unit.updateItem(confirmed[0]);
        VideoStitcher.StitchConfig config = MergeDataConverter.convert(unit);
        // The same rect reaches the stitch source unchanged.
        assertEquals(crop, config.sources.get(0).cropRect);
        // A square crop of the only clip gives a square output canvas, within 2 px.
        assertEquals(config.width, config.height, 2);
    }

    @Test
    public void captionColorStrip_widenedAfterFirstLayout_picksAtItsRightEdge() {
        ColorView strip = new ColorView(mContext);
        int[] picked = new int[1];
        strip.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onPicking(int color, boolean isFromUser) {
            }

            @Override
            public void onPicked(int color, boolean isFromUser) {
                picked[0] = color;
            }
        });
        // Laid out at 300 px, then widened to 600 px; a touch at x = 590 lies beyond the first
        // width, so the pick has to use the new one.
        strip.layout(0, 0, 300, 40);
        strip.layout(0, 0, 600, 40);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 590, 20, 0);
        strip.onTouchEvent(up);
        up.recycle();
        int[] colors = mContext.getResources().getIntArray(R.array.dugif_color_picker_array);
        // The right edge picks the last entry of the color array.
        assertEquals(colors[colors.length - 1], picked[0]);
    }

    @Test
    public void player_resumedAfterPause_playsAndCanBePausedAgain() {
        // A single 3 s image keeps the unit small; the test looks only at the status after each
        // call.
        mPlayer.setDataSource(unit(clip(MergeItem.TYPE_IMAGE, 40, 30, 3_000)));
        mPlayer.start();
        mPlayer.pause();
        mPlayer.resume();
        assertEquals(MergeRender.STATUS_PLAYING, mPlayer.getStatus());
        mPlayer.pause();
        assertEquals(MergeRender.STATUS_PAUSED, mPlayer.getStatus());
    }

    @Test
    public void mosaic_confirmHandsTheAddedMosaicBack() {
        MergeItem video = clip(MergeItem.TYPE_VIDEO, 1280, 720, 8_000);
        MergeUnit unit = unit(video);
        MosaicToolView tool = new MosaicToolView(mContext);
        MergeItem[] confirmed = new MergeItem[1];
        tool.setCallback(new MosaicToolView.IMosaicToolCallback() {
            @Override
            public void onConfirm(MergeItem mergeItem) {
                confirmed[0] = mergeItem;
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onShowExtraView(View view) {
            }

            @Override
            public void onDismissExtraView() {
            }
        });
        // Built and laid out like the other tools, then idled so posted setup runs before the
        // buttons are clicked.
        tool.build(mPlayer, unit, video, null);
        layout(tool);
        ShadowLooper.idleMainLooper();
        tool.findViewById(R.id.merge_mosaic_add_btn).performClick();
        tool.findViewById(R.id.merge_mosaic_confirm).performClick();

        assertNotNull(confirmed[0]);
        // One click on add gives one mosaic on the confirmed item.
        assertEquals(1, confirmed[0].getMosaicInfoList().size());
    }

    @Test
    public void mosaicPrompt_shownToDisappear_hidesAfterItsTime() {
        // The config flag is set first, so the call below is allowed to show the prompt.
        VideoEditConfig.getInstance(mContext).setShowMosaicZoomingPrompt(true);
        MosaicPromptView prompt = new MosaicPromptView(mContext);
        // Shows the prompt inside the player, which gives it a parent.
        prompt.displayZoomingPromptIfNecessary(mPlayer, true);
        assertNotNull(prompt.getParent());

        // Four seconds of looper time are enough for the prompt to remove itself.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(prompt.getParent());
    }
}
