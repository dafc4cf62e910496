/*
 * Mutable holder for one merge item's background: a type code, resource id, file path, blur level
 * and loaded bitmap, with field-by-field copying and equality.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class BgImageInfo {
    public int type;
    public int resId;
    public String path;
    /**
     * Starts at 2, the same starting blur BackgroundToolView.build uses when an item has no
     * background.
     */
    public int blur = 2;
    public Bitmap bitmap;

    public void update(BgImageInfo bgImageInfo) {
        this.type = bgImageInfo.type;
        this.resId = bgImageInfo.resId;
        this.path = bgImageInfo.path;
        this.bitmap = bgImageInfo.bitmap;
        this.blur = bgImageInfo.blur;
    }

    @Override
    public boolean equals(Object o) {
        if( !(o instanceof BgImageInfo) ) return false;
        BgImageInfo bgii = (BgImageInfo)o;
        boolean equal = type == bgii.type
                && resId == bgii.resId
                && blur == bgii.blur
                && TextUtils.equals( path, bgii.path )
                && bitmap == bgii.bitmap;
        return equal;
    }

    @Override
    public String toString() {
        return ">>BgImageInfo \ntype:"+ type + "blur:"+blur+"<resId:"+resId+" path:"+path+"> bitmap:"+bitmap;
    }

}
