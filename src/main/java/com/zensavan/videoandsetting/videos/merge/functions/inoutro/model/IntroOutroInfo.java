/*
 * Holds the settings for one intro or outro clip: template kind and name, the landscape and
 * portrait template paths and element lists, an optional locally picked image, duration and
 * orientation. update copies another instance field by field, rebuilding each element so the two
 * objects do not share list contents, while equals compares the same fields except the two Bitmap
 * references.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.Element;

import java.util.ArrayList;
import java.util.List;

public class IntroOutroInfo {

    /**
     * Values stored in pictureType: the picture comes from the template itself, or from an image
     * the user picked locally.
     */
    public static final int PICTURE_TYPE_TEMPLATE = 0x1111;
    public static final int PICTURE_TYPE_LOCAL_SELECT = 0x1122;

    /**
     * 模板类型
     */
    public int templateType;

    /**
     * 图片类型，模板还是本地选择
     */
    public int pictureType;

    /**
     * 模板名字
     */
    public String templateName;

    /**
     * 横版模板路径
     */
    public String hTemplatePath;

    /**
     * 竖版模板路径
     */
    public String vTemplatePath;

    /**
     * 横版Item列表
     * 需要拷贝数据
     */
    public List<Element> hElementList;

    /**
     * 竖版Item列表
     * 需要拷贝数据
     */
    public List<Element> vElementList;

    public String localSelectedBitmapPath;

    public Bitmap localSelectedBitmap;

    public Bitmap bitmap;

    /**
     * 时长
     */
    public long duration;

    /**
     * 是否应该显示竖版的模板
     */
    public boolean isVertical;

    /**
     * Copies every field from other. Strings, primitives and both Bitmaps are assigned by
     * reference, so both objects point at the same Bitmap instances. Each element list is rebuilt
     * by passing every item through the Element(Element) constructor into a new ArrayList. A null
     * list on other stays null here rather than becoming empty. other must not be null.
     */
    public void update (IntroOutroInfo other) {
        this.templateType = other.templateType;
        this.pictureType = other.pictureType;
        this.templateName = other.templateName;
        this.hTemplatePath = other.hTemplatePath;
        this.vTemplatePath = other.vTemplatePath;
        this.localSelectedBitmapPath = other.localSelectedBitmapPath;
        this.localSelectedBitmap = other.localSelectedBitmap;
        this.bitmap = other.bitmap;
        this.duration = other.duration;
        this.isVertical = other.isVertical;
        if (other.hElementList == null) {
            this.hElementList = null;
        } else {
            // A fresh list of newly built elements, so later edits to this object's horizontal
            // elements do not change the source's list.
            List<Element> infoList = new ArrayList<>();
            for (Element hElementInfo: other.hElementList) {
                infoList.add(new Element(hElementInfo));
            }
            this.hElementList = infoList;
        }
        if (other.vElementList == null) {
            this.vElementList = null;
        } else {
            List<Element> infoList = new ArrayList<>();
            for (Element vElementInfo: other.vElementList) {
                infoList.add(new Element(vElementInfo));
            }
            this.vElementList = infoList;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Also handles null, since instanceof is false for null.
        if (!(o instanceof IntroOutroInfo)) {
            return false;
        }
        IntroOutroInfo other = (IntroOutroInfo) o;
        // Bitmap and localSelectedBitmap are left out, so two infos with the same path but
        // different decoded images count as equal. TextUtils.equals treats two null strings as
        // equal.
        return this.templateType == other.templateType
                && this.pictureType == other.pictureType
                && TextUtils.equals(this.templateName, other.templateName)
                && TextUtils.equals(this.hTemplatePath, other.hTemplatePath)
                && TextUtils.equals(this.vTemplatePath, other.vTemplatePath)
                && EqualsUtil.listEquals(this.hElementList, other.hElementList)
                && EqualsUtil.listEquals(this.vElementList, other.vElementList)
                && TextUtils.equals(this.localSelectedBitmapPath, other.localSelectedBitmapPath)
                && this.duration == other.duration
                && this.isVertical == other.isVertical;
    }

    @Override
    public String toString() {
        return "IntroOutroInfo{" +
                "templateType=" + templateType +
                ", pictureType=" + pictureType +
                ", templateName='" + templateName + '\'' +
                ", hTemplatePath='" + hTemplatePath + '\'' +
                ", vTemplatePath='" + vTemplatePath + '\'' +
                ", hElementList=" + hElementList +
                ", vElementList=" + vElementList +
                ", localSelectedBitmapPath='" + localSelectedBitmapPath + '\'' +
                ", localSelectedBitmap=" + localSelectedBitmap +
                ", bitmap=" + bitmap +
                ", duration=" + duration +
                ", isVertical=" + isVertical +
                '}';
    }
}
