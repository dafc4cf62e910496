/*
 * Defines string constants for subtitle event types and edited items, and static report methods
 * for subtitle page, item and editor actions. Every method body here is empty, so calls have no
 * effect and their arguments are ignored.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.os.Bundle;

public class SubtitleReporter {

    /**
     * Only the string values are defined; nothing in this class reads them.
     */
    public static final String TYPE_ADD = "add";
    public static final String TYPE_VIDEO_AREA = "video_area";
    public static final String TYPE_SUBTITLE_TRACK = "subtitle_track";
    public static final String TYPE_EDIT = "edit";

    public static final String ITEM_KEYBOARD = "keyboard";
    public static final String ITEM_COLOR = "color";
    public static final String ITEM_TIME_ADJUST = "timeadjust";

    public static void reportSubtitlePageShow(){
    }

    public static void reportSubtitleNumber(int subtitleCount) {

    }

    public static void reportSubtitleItemSelect(String subtitleType){

    }

    public static void reportSubtitleItemEditClick(){

    }

    public static void reportSubtitleItemDeleteClick(){

    }

    public static void reportSubtitleEditorShow(String editorType){

    }

    public static void reportSubtitleAddCaptionClick(){

    }

    /**
     * None of these arguments is read, so the values passed make no difference.
     */
    public static void reportSubtitleEditorSaveClick(String editorType, boolean isPasted, String color,
            String keyBoard, boolean isEdited){
    }

    public static void reportSubtitleItemZoom(){

    }

    public static void reportSubtitleItemDrag(){

    }

    public static void reportSubtitleItemMove(){

    }

    public static void reportSubtitleItemAdjust(){

    }

    private static void reportToPastAndFB(String event, Bundle params){

    }
}
