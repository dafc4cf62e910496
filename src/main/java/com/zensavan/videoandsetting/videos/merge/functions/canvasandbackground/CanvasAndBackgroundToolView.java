/*
 * Declares no fields or methods; BackgroundToolView only keeps a reference to it.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground;

public class CanvasAndBackgroundToolView {
}
