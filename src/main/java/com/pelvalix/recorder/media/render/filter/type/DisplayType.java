package com.pelvalix.recorder.media.render.filter.type;

/**
 * How a picture fits its view: RATIO keeps it whole (letterbox), CROP fills the view and cuts the rest.
 */
public enum DisplayType {
    RATIO, CROP
}
