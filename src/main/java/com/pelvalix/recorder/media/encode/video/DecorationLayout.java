/*
 * Maps a point into a target rectangle, ClipRect, whose edges may run in either direction on each
 * axis. toX and toY start from the left or top edge and add or subtract a scaled distance,
 * depending on whether that axis increases or decreases. scaleX and scaleY give that distance as
 * the span length times origin/size for pixel input, or times origin for input already given as a
 * fraction of the span.
 */
package com.pelvalix.recorder.media.encode.video;

import android.graphics.PointF;

import com.pelvalix.recorder.media.util.Size;

public class DecorationLayout {

    private static final ClipRect defaultClip = new ClipRect(-1f, 1f, -1f, 1f);

    /**
     * Pixel input. With left -1, right 1, bottom -1, top 1 and a 1080x1920 size, x 540 gives -1 +
     * 2*(540/1080) = 0, and y 480 gives 1 - 2*(480/1920) = 0.5, so pixel rows running down map to
     * falling Y.
     */
    public static PointF toPoint(float originX, float originY, Size size, ClipRect clip) {
        return new PointF(toX(originX, size.getWidth(), clip), toY(originY, size.getHeight(), clip));
    }

    /**
     * Here origin is a fraction of the span rather than a pixel count.
     */
    public static PointF toPoint(float originx, float originY, ClipRect clip) {
        return new PointF(toX(originx, clip), toY(originY, clip));
    }

    public static float toX(float originX, int size, ClipRect clip) {
        // If left is greater than right, the axis is mirrored and X moves left from the left edge.
        // If they are equal the span is zero and the result is left.
        if (clip.left < clip.right) {
            return clip.left + scaleX(originX, size, clip);
        } else {
            return clip.left - scaleX(originX, size, clip);
        }
    }

    public static float toX(float originX, ClipRect clip) {
        if (clip.left < clip.right) {
            return clip.left + scaleX(originX, clip);
        } else {
            return clip.left - scaleX(originX, clip);
        }
    }

    public static float toY(float originY, int size, ClipRect clip) {
        // bottom < top means Y grows upward, so a distance down from the top is subtracted.
        if (clip.bottom < clip.top) {
            return clip.top - scaleY(originY, size, clip);
        } else {
            return clip.top + scaleY(originY, size, clip);
        }
    }

    public static float toY(float originY, ClipRect clip) {
        if (clip.bottom < clip.top) {
            return clip.top - scaleY(originY, clip);
        } else {
            return clip.top + scaleY(originY, clip);
        }
    }

    public static float scaleX(float origin, int size, ClipRect clip) {
        // A zero size returns 0, putting the point on the start edge, instead of producing
        // Infinity or NaN from float division.
        return size == 0 ? 0F : Math.abs(clip.right - clip.left) * ((origin / size));
    }

    public static float scaleX(float origin, ClipRect clip) {
        return Math.abs(clip.right - clip.left) * origin;
    }

    public static float scaleY(float origin, int size, ClipRect clip) {
        return size == 0 ? 0F : Math.abs(clip.top - clip.bottom) * ((origin / size));
    }

    public static float scaleY(float origin, ClipRect clip) {
        return Math.abs(clip.top - clip.bottom) * origin;
    }

    public static class ClipRect {

        /**
         * The X coordinate of the left border of the rectangle.
         */
        public float left;
        /**
         * The Y coordinate of the top border of the rectangle.
         */
        public float top;
        /**
         * The X coordinate of the right border of the rectangle.
         */
        public float right;
        /**
         * The Y coordinate of the bottom border of the rectangle.
         */
        public float bottom;

        public ClipRect() {

        }

        /**
         * The argument order (left, right, bottom, top) differs from the field order; toString
         * prints in this argument order.
         */
        public ClipRect(float left, float right, float bottom, float top) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ClipRect clip = (ClipRect) obj;

            // Uses exact float comparison, so two rects are equal only when all four edges match
            // exactly.
            return left != clip.left ? false : top != clip.top ? false : right != clip.right ? false : bottom == clip.bottom;
        }

        @Override
        public String toString() {
            return "CoordinatesF(" + left + ", " + right + ", " + bottom + ", " + top + ")";
        }
    }
}
