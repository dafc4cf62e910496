/*
 * Equality helpers that accept null: two nulls count as equal, and a single null counts as
 * unequal.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;

import java.util.Iterator;
import java.util.List;

public class EqualsUtil {
    public static <T> boolean objectEquals(T left, T right) {
        if (left == null && right == null) {
            return true;
        } else if (left == null || right == null) {
            return false;
        }
        return left.equals(right);
    }

    public static <T> boolean listEquals(List<T> left, List<T> right) {
        boolean result = true;
        if (left == null && right == null) {
            return true;
        } else if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        Iterator<T> rightIt = right.iterator();
        Iterator<T> leftIt = left.iterator();
        while (leftIt.hasNext()) {
            T leftE = leftIt.next();
            if (!rightIt.hasNext()) {
                return false;
            }
            T rightE = rightIt.next();
            // Elements of left must be non-null, since equals is called on them.
            result = leftE.equals(rightE);
            if (!result) {
                return result;
            }
        }
        return result;
    }

    public static boolean typefaceEquals(CaptionTypefaceWrapper left, CaptionTypefaceWrapper other) {
        if (left == null && other == null) {
            return true;
        } else if (left != null) {
            // This delegates to CaptionTypefaceWrapper.equals. A null left with a non-null other
            // falls through to false.
            return left.equals(other);
        }
        return false;
    }

    public static boolean floatEquals(float left, float right) {
        float error = 0.00001f;
        float diff = left - right;
        // The absolute tolerance is 0.00001 on both sides, exclusive, so 0.300001 and 0.3 compare
        // equal. NaN never does.
        return diff > -error & diff < error;
    }
}
