/*
 * Works out a merge unit's canvas size and its orientation class. getCanvasSize uses the screen
 * width and chooses the height from a fixed ratio or from the decide item in the canvas info.
 * decideItemSize gives an item's pixel size after rotation and crop. getFrameTypeByCanvasInfo
 * sorts a canvas into the three TYPE constants.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model.MergeCanvasInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;

public class MergeCanvasUtils {
    public static final int TYPE_PORTRAIT = -1;  // 竖版
    public static final int TYPE_SQUARE = 0;     // 1:1
    public static final int TYPE_LANDSCAPE = 1;  // 横版

    /**
     * 根据canvasInfo的选择决定画布尺寸
     * */
    public static Size getCanvasSize(MergeUnit mergeUnit, MergeRender render) {
        int canvasWidth, canvasHeight;
        // The screen width is the canvas width in every branch except the one where a decide item
        // with real dimensions sets both width and height.
        canvasWidth = DeviceInfo.getScreenWidth(AppContextHolder.getContext());
        if (mergeUnit == null) {
            // Without a unit, the canvas is a square the width of the screen.
            return new Size(canvasWidth, canvasWidth);
        }

        MergeCanvasInfo canvasInfo = mergeUnit.getCanvasInfo();
        long decideId = canvasInfo.getDecideId();
        if (decideId == MergeCanvasInfo.ID_1_TO_1) {                    // 1:1
            canvasHeight = canvasWidth;
        } else if (decideId == MergeCanvasInfo.ID_9_TO_16) {            // 竖版
            // A screen width of 1080 gives a height of 1920 here. The 16:9 branch gives
            // round(607.5) = 608.
            canvasHeight = Math.round(canvasWidth * 1f * 16 / 9);
        } else if (decideId == MergeCanvasInfo.ID_16_TO_9) {            // 横版
            canvasHeight = Math.round(canvasWidth * 1f * 9 / 16);
        } else {
            // When no fixed ratio is chosen, the decide item drives the size. An intro or outro
            // item contributes only its orientation.
            MergeItem targetItem = canvasInfo.getDecideItem();
            if (targetItem != null) {
                if (targetItem.isIntroOrOutro()) {
                    if (targetItem.introOutroInfo.isVertical) {
                        canvasHeight = Math.round(canvasWidth * 1f * 16 / 9);
                    } else {
                        canvasHeight = Math.round(canvasWidth * 1f * 9 / 16);
                    }

                } else if (targetItem.getWidth() > 0 && targetItem.getHeight() > 0) {
                    // An item with a positive size gives the canvas its own rotated and cropped
                    // pixel size, not the screen width.
                    Size canvasSize = decideItemSize(targetItem, render);
                    canvasWidth = canvasSize.getWidth();
                    canvasHeight = canvasSize.getHeight();
                } else {
                    //重新决策 会进行重新决策，可能找到新的decideItem也有可能没有
                    mergeUnit.decideInitialItemForCanvasInfo();
                    // The canvas info is decided again, and the method recurses only when the new
                    // decide item has a positive size, so the next call takes the item branch
                    // instead of this one. If no such item is found, the canvas falls back to a
                    // square.
                    MergeItem decideItem = mergeUnit.getCanvasInfo().getDecideItem();
                    if (decideItem != null && decideItem.getWidth() > 0 && decideItem.getHeight() > 0) {
                        return getCanvasSize(mergeUnit, render);
                    }

                    //重新决策也没有决策出来，使用1:1
                    canvasHeight = canvasWidth;
                }
            } else {
                //重新决策 会进行重新决策，可能找到新的decideItem也有可能没有
                mergeUnit.decideInitialItemForCanvasInfo();
                // This mirrors the fallback above for the case where there was no decide item at
                // all.
                MergeItem decideItem = mergeUnit.getCanvasInfo().getDecideItem();
                if (decideItem != null && decideItem.getWidth() > 0 && decideItem.getHeight() > 0) {
                    return getCanvasSize(mergeUnit, render);
                }

                //重新决策也没有决策出来，使用1:1
                canvasHeight = canvasWidth;
            }
        }
        return new Size(canvasWidth, canvasHeight);
    }

    public static Size decideItemSize(MergeItem targetItem, MergeRender render) {
        /*
         * 如果MergeItem中包含旋转信息， 则以旋转后的宽高计算
         * 如果MergeItem中包含裁剪信息， 则以裁剪后的宽高计算
         */
        int targetWidth = targetItem.getWidth();
        int targetHeight = targetItem.getHeight();
        // Rotation is applied when no render is passed or when "RotationRender" is enabled. It
        // runs before the crop, so crop fractions scale the rotated size: 1920x1080 turned 90
        // becomes 1080x1920, and a crop of (0, 0, 1, 0.5) then gives 1080x960.
        if ((render == null || render.isRenderEnable("RotationRender")) && targetItem.rotationInfo != null) {
            Rect rotationRect = getRotateRect(targetItem.rotationInfo.rotation, targetWidth, targetHeight);
            targetWidth = rotationRect.width();
            targetHeight = rotationRect.height();
        }

        if ((render == null || render.isRenderEnable("CropRender")) && targetItem.cropInfo != null) {
            Rect cropRect = getCropRect(targetItem.cropInfo.cropRect, targetWidth, targetHeight);
            targetWidth = cropRect.width();
            targetHeight = cropRect.height();
        }

        return new Size(targetWidth, targetHeight);
    }

    private static Rect getCropRect(RectF cropRectF, int targetWidth, int targetHeight) {
        // Without a crop rectangle, the full size is kept. Otherwise the fractions are scaled and
        // rounded to pixels.
        if (cropRectF == null) {
            return new Rect(0, 0, targetWidth, targetHeight);
        }

        return new Rect(
                Math.round(targetWidth * cropRectF.left),
                Math.round(targetHeight * cropRectF.top),
                Math.round(targetWidth * cropRectF.right),
                Math.round(targetHeight * cropRectF.bottom));
    }

    private static Rect getRotateRect(int rotation, int targetWidth, int targetHeight) {
        // Odd quarter turns swap width and height: 270 gives 3 and swaps, while 180 gives 2 and
        // does not. A negative value such as -90 gives -1 under Java's remainder and does not
        // swap.
        if ((rotation / 90 % 4) == 1 || (rotation / 90 % 4) == 3) {
            int temp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = temp;
        }
        return new Rect(0, 0, targetWidth, targetHeight);
    }

    public static int getFrameTypeByCanvasInfo(MergeUnit mergeUnit) {
        /*
         * 有decideItem时， 判断画布的宽高比：
         * 宽:高 < 3:4 为竖版，高:宽 < 3:4 为横版，其余为1:1；
         * 没有decideItem时可以根据decideId直接判定
         * */
        MergeCanvasInfo canvasInfo = mergeUnit.getCanvasInfo();
        MergeItem targetItem = canvasInfo.getDecideItem();
        int canvasWidth, canvasHeight;
        if (targetItem != null) {
            // With a decide item, the computed canvas is classed by the 3:4 rule: 1080x1920 is
            // portrait because 4320 < 5760. 1080x1350 is square because neither 4320 < 4050 nor
            // 5400 < 3240 holds.
            Size decideSize = getCanvasSize(mergeUnit, null);
            canvasWidth = decideSize.getWidth();
            canvasHeight = decideSize.getHeight();

            // A zero side makes the ratio meaningless, so the result is square.
            if (canvasWidth == 0 || canvasHeight == 0) {
                return TYPE_SQUARE;
            }
            if (canvasWidth * 4 < canvasHeight * 3) {
                return TYPE_PORTRAIT;
            } else if (canvasHeight * 4 < canvasWidth * 3) {
                return TYPE_LANDSCAPE;
            } else {
                return TYPE_SQUARE;
            }
        }

        // Without a decide item, the decide id is matched directly, and any id that is not listed
        // counts as square.
        long canvasId = canvasInfo.getDecideId();
        if (canvasId == -11) {                   // 1:1
            return TYPE_SQUARE;
        } else if (canvasId == -169) {           // 横版
            return TYPE_LANDSCAPE;
        } else if (canvasId == -916) {           // 竖版
            return TYPE_PORTRAIT;
        }
        return TYPE_SQUARE;
    }
}
