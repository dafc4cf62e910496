package com.zensavan;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideUtils {

    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    public static GlideRequestManager with(View view) {
        return (GlideRequestManager) Glide.with(view);
    }
}
