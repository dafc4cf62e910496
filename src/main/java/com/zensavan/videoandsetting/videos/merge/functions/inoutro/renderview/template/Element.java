/*
 * Describes one placed item of an intro or outro template: its name, font, content, sort order and
 * deleted flag, plus optional nested frame geometry and text styling. The copy constructor builds
 * an independent copy of the nested objects. Equality covers all of these fields except the
 * deleted flag, and compareTo orders elements by `order` alone, so sorting a list lays them out by
 * their order value.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template;

import android.text.TextUtils;

public class Element implements Comparable<Element>{
    public String name;
    /**
     * Starts as an empty string rather than null, so a default-built Element, or a copy of a null
     * source, carries "" here.
     */
    public String content= "";
    /**
     * Printed by toString but left out of equals.
     */
    public boolean isDeleted = false;

    public String fontName;
    public Frame frame;

    public Text text;

    /**
     * The only key compareTo uses; elements sort from lowest to highest value.
     */
    public int order;



    public Element(){

    }

    /**
     * Makes new Frame and Text objects field by field, so changing the copy's frame or text leaves
     * the source untouched. A null frame or text stays null in the copy. A null source leaves
     * every field at its default.
     */
    public Element(Element info){
        if (info != null) {
            this.name = info.name;
            fontName = info.fontName;
            this.order = info.order;
            this.content = info.content;
            isDeleted = info.isDeleted;

            if (info.frame != null) {
                frame = new Frame();
                frame.width = info.frame.width;
                frame.top = info.frame.top;
                frame.left = info.frame.left;
            }

            if (info.text != null) {
                text = new Text();
                text.gravity = info.text.gravity;
                text.size = info.text.size;
                text.color = info.text.color;
                text.lineSpacing = info.text.lineSpacing;
            }
        }
    }

    @Override
    public int compareTo(Element o) {
        // For example, order 3 against order 5 gives -1 and 5 against 3 gives 1, while equal
        // orders give 0 even if other fields differ.
        return order == o.order ? 0 : order > o.order ? 1 : -1;
    }

    public static class Frame{
        public float width;
        public float top;
        public float left;

        @Override
        public String toString() {
            return "width:"+width + " top:"+top + " left:"+left;
        }

        @Override
        public boolean equals(Object info) {
            boolean isEquals = false;
            if (info == null) {
                return isEquals;
            }

            if (!(info instanceof Frame)) {
                return isEquals;
            }

            // Each coordinate must match with exact float ==, so two frames whose values differ by
            // any rounding amount are unequal.
            return width == ((Frame) info).width &&
                    top == ((Frame) info).top &&
                    left == ((Frame) info).left;
        }
    }
    public static class Text{
        public int gravity;
        public float size;
        public String color;
        public float lineSpacing;

        @Override
        public String toString() {
            return "gravity:"+gravity + " size:"+size + " color:"+color + " lineSpacing:"+lineSpacing;
        }

        @Override
        public boolean equals(Object info) {
            boolean isEquals = false;
            if (info == null) {
                return isEquals;
            }

            if (!(info instanceof Text)) {
                return isEquals;
            }

            // The color goes through TextUtils.equals, so two null colors count as equal, while
            // the numeric fields need exact matches.
            return gravity == ((Text) info).gravity &&
                    size == ((Text) info).size &&
                    lineSpacing == ((Text) info).lineSpacing &&
                    TextUtils.equals(color, ((Text) info).color);
        }
    }

    @Override
    public boolean equals(Object info) {
        boolean isEquals = false;
        if (info == null) {
            return isEquals;
        }

        if (!(info instanceof Element)) {
            return isEquals;
        }

        // A null frame or text matches only another null, and otherwise the nested equals decides.
        // isDeleted is not compared, so a deleted element equals an otherwise identical live one.
        return TextUtils.equals(name, ((Element) info).name) &&
                TextUtils.equals(fontName, ((Element) info).fontName) &&
                (frame == null ? ((Element) info).frame == null : frame.equals(((Element) info).frame)) &&
                (text == null ? ((Element) info).text == null : text.equals(((Element) info).text)) &&
                order == ((Element) info).order &&
                TextUtils.equals(content, ((Element) info).content);
    }

    @Override
    public String toString() {
        return "name:"+name + " fontName:"+fontName + " frame:"+ frame
                + " text:"+text +" order:" +order + " content:"+content + " isDeleted:"+isDeleted;
    }
}
