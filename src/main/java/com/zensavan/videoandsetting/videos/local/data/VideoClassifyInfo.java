/*
 * Plain mutable holder for a classify entry's order, classify value and count.
 */
package com.zensavan.videoandsetting.videos.local.data;

public class VideoClassifyInfo {
    public int order;
    public int classify = 0;
    public int count;
}
