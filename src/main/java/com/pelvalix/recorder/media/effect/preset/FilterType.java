/*
 * Lists the preset filters FilterFactory can build. NONE has no case there, so it makes create
 * return null, meaning no filter.
 */
package com.pelvalix.recorder.media.effect.preset;

/** Filter type */
public enum FilterType {

    NONE,
    SAKURA,
    AIR,
    CALM,
    LATTE,
    IDEAL,
    ANTIQUE,
    RECORDS,
    PHOTOGRAGH,
    ROMANCE,
    WHITENING,
    SUNSET,
    SUNRISE,
    NOSTALGIA,
    PIXAR,
    EMOTION,
    TENDER,
    COOL,
    EVERGREEN,
    SUNNY,
    INKWELL,
    SKETCH,
    CRAYON,
    WARM,
    FRAGANT,
    VIBRANT,
    FAIRY,
    SWEETS,
    BLACKCAT,
    LOMO,
    NASHVILLE,
    VALENCIA

}
