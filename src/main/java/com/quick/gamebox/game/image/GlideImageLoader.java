package com.quick.gamebox.game.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.e.a.c_2;
import com.bumptech.glide.e_2;
import com.bumptech.glide.load.b.j;
import com.cmcm.cmgame.h_2;

public class GlideImageLoader implements h_2 {
    @Override
    public void a(Context context, String url, ImageView iconView, int defResId) {
        // defResId is passed to both a and b, and the result goes into a c_2 built around
        // iconView.
        e_2.b(context)
                .a(url)
                .a(defResId)
                .b(defResId)
                .a(j.d)
                .a(new c_2(iconView));
    }
}
