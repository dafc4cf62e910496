package com.pelvalix.recorder.media.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.pelvalix.recorder.media.effect.blur.BlurFilter;
import com.pelvalix.recorder.media.effect.blur.BlurShape;
import com.pelvalix.recorder.media.effect.preset.FilterFactory;
import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.render.filter.type.DrawType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Preview filter chain: every preset is built and set up in a GroupFilter, and a two-finger pinch
 * zooms the ScaleAndMoveFilter between 1x and 2x with the crop and touch mapping following, and
 * the crop/rotate stage fits the turned, cropped frame into the surface.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

    private static FilterMotionEvent pinch(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        return new FilterMotionEvent(event);
    }

    @Test
    public void everyPresetIsCreatedAndSetUpInTheChain() {
        GroupFilter group = new GroupFilter();
        assertNull(FilterFactory.create(FilterType.NONE));
        for (FilterType type : FilterType.values()) {
            if (type == FilterType.NONE) {
                continue;
            }
            BaseFilter filter = FilterFactory.create(type);
            assertNotNull(type.name(), filter);
            group.addFilter(filter);
        }
        group.setInputTexture(7);
        group.setSize(1080, 1920);
        assertTrue(group.hasDrawableFilter());
        assertEquals(DrawType.PARAM, group.process());
        group.release();
    }

    @Test
    public void pinchZoomsBetweenOneAndTwoTimes() {
        ScaleAndMoveFilter zoom = new ScaleAndMoveFilter();
        GroupFilter group = new GroupFilter();
        group.addFilter(zoom);
        group.setSize(1000, 800);
        zoom.setInputSize(1000, 500);
        assertFalse(zoom.isDrawable());

        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 450, 400, 550, 400)));
        // fingers 100 px apart spread to 150 px: half of the 1.5x change, so 1.25x
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 425, 400, 575, 400)));
        assertTrue(zoom.isDrawable());
        Rect crop = zoom.getCropRect();
        // 1250x625 scaled input, cut to the 1000 px wide surface and centred vertically
        assertEquals(new Rect(0, 87, 1000, 712), crop);
        PointF centre = new PointF(0.5f, 0.5f);
        zoom.mapPoint(centre);
        assertEquals(0.5f, centre.x, 0.001f);
        assertEquals(0.5f, centre.y, 0.001f);

        // panning 40 px right moves the view by 40 / 1.25 = 32 px
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 465, 400, 615, 400)));
        PointF corner = new PointF(0f, 0f);
        zoom.mapPoint(corner);
        assertEquals((125 - 32) / 1250f, corner.x, 0.001f);

        // pinching far in never goes below 1x, where the filter stops drawing
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 540, 400, 560, 400)));
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 549, 400, 551, 400)));
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 549.9f, 400, 550.1f, 400)));
        assertFalse(zoom.isDrawable());
    }

    @Test
    public void fastPinchDoublingTheSpreadZooms() {
        ScaleAndMoveFilter zoom = new ScaleAndMoveFilter();
        GroupFilter group = new GroupFilter();
        group.addFilter(zoom);
        group.setSize(1000, 800);
        zoom.setInputSize(1000, 500);

        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 450, 400, 550, 400)));
        // fingers 100 px apart spread to 200 px in one move: half of the 2x change, so 1.5x
        assertTrue(group.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 400, 400, 600, 400)));
        assertTrue(zoom.isDrawable());
        assertEquals(new Rect(0, 25, 1000, 775), zoom.getCropRect());
    }

    @Test
    public void cropAndRotationFitTheSurfaceAndMapTouches() {
        CropRotateFilter crop = new CropRotateFilter();
        crop.init();
        crop.setSurfaceSize(1080, 1920);
        crop.setInputSize(1920, 1080);
        assertFalse(crop.isDrawable());

        crop.setRotation(90);
        assertTrue(crop.isDrawable());
        // the landscape frame turned upright fills the portrait surface
        assertEquals(new Rect(0, 0, 1080, 1920), crop.getDisplayRect());
        crop.setCropRect(new RectF(0.25f, 0f, 0.75f, 1f));
        // half the width, centred
        assertEquals(new Rect(270, 0, 810, 1920), crop.getDisplayRect());

        // the crop's top-left corner is a quarter across the turned frame; turned back by 90
        // degrees that is (0, 0.75) of the input
        PointF corner = new PointF(0f, 0f);
        crop.mapTouchPoint(corner);
        assertEquals(0f, corner.x, 0.001f);
        assertEquals(0.75f, corner.y, 0.001f);
        try {
            crop.setRotation(45);
            fail("45 degrees accepted");
        } catch (IllegalArgumentException expected) {
        }
        crop.destroy();
    }

    /** GLES20 as Robolectric shadows it, keeping the last float uniform set. */
    @Implements(GLES20.class)
    public static class UniformKeepingGles20 extends ShadowGLES20 {
        static float lastUniform1f;

        @Implementation
        protected static void glUniform1f(int location, float x) {
            lastUniform1f = x;
        }
    }

    @Test
    @Config(shadows = UniformKeepingGles20.class)
    public void hexagonMosaicFollowsSurfaceSizeChange() {
        BlurFilter blur = new BlurFilter();
        blur.init();
        blur.setSurfaceSize(1920, 1080);
        Bitmap mask = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        blur.drawWithMask(mask, BlurShape.HEXAGON);
        assertEquals(1920f / 1080, UniformKeepingGles20.lastUniform1f, 0.001f);

        // the surface turns to portrait: the mosaic drawn next uses its width over height
        blur.setSurfaceSize(1080, 1920);
        blur.drawWithMask(mask, BlurShape.HEXAGON);
        assertEquals(1080f / 1920, UniformKeepingGles20.lastUniform1f, 0.001f);
        blur.destroy();
    }
}
