/*
 * Describes one intro or outro template: its type, name, sort order, one preview image URL for
 * each screen orientation, and the element lists for each orientation. Instances sort by `order`
 * through compareTo, and toString dumps every element of both lists one per line.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template;

import java.util.List;

public class TemplateInfo implements Comparable<TemplateInfo>{
    public int templateType;
    public String templateName;
    public int order;
    public String hImageUrl;
    public String vImageUrl;

    //横屏元素
    public List<Element> hElements;
    //竖屏元素
    public List<Element> vElements;

    @Override
    public String toString() {
        // Each buffer stays null when its list is null, and the returned string then shows an
        // empty section for that list.
        StringBuffer hElementStr = null;
        StringBuffer vElementStr = null;
        if (hElements != null) {
            hElementStr = new StringBuffer();
            for (Element info : hElements) {
                hElementStr.append(info.toString());
                hElementStr.append("\n");
            }
        }

        if (vElements != null) {
            vElementStr = new StringBuffer();
            for (Element info : vElements) {
                vElementStr.append(info.toString());
                vElementStr.append("\n");
            }
        }

        return "templateType:"+templateType+ " templateName:"+templateName +
                " order:" + order + " hImageUrl:" + hImageUrl +
                " vImageUrl:" +vImageUrl + " hElements:" +(hElementStr == null ? "" : hElementStr)
                +" vElementStr:"+ (vElementStr == null ? "" : vElementStr);
    }

    @Override
    public int compareTo(TemplateInfo o) {
        // Ascending by order: a template with order 1 sorts before one with order 2, and equal
        // orders compare as 0.
        return order == o.order ? 0 : order > o.order ? 1 : -1;
    }
}
