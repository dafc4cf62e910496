package com.quick.gamebox.view.floatmenu;

import android.app.Activity;

/**
 * The casual-game float window base: the same floating logo and side menus as BaseFloatDailog.
 */
public abstract class CasUalBaseFloatDialog extends BaseFloatDailog {
    public CasUalBaseFloatDialog(Activity activity, int width, int height) {
        super(activity, width, height);
    }
}
