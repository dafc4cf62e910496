/*
 * Declares the integer codes that tell intro templates (0) from outro templates (1), plus static
 * getters for each kind's template list that take a Context.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template;

import android.content.Context;

import java.util.List;

public class TemplateManager {
    public static final int TYPE_TEMPLATE_INTRO = 0;
    public static final int TYPE_TEMPLATE_OUTRO = 1;


    public static List<TemplateInfo> getIntroInfo(Context context) {
        return null;
    }

    public static List<TemplateInfo> getOutroInfo(Context context) {
        return null;
    }
}
