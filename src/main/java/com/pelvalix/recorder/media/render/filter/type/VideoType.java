package com.pelvalix.recorder.media.render.filter.type;

/**
 * Kind of source a video filter shows.
 */
public enum VideoType {
    VIDEO, IMAGE
}
