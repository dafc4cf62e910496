/*
 * Static pass-throughs that hand a Context, a FragmentActivity or a View straight to Glide.with
 * and return the RequestManager that Glide gives for that scope.
 */
package com.zensavan;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class GlideUtils {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(FragmentActivity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(View view) {
        return Glide.with(view);
    }
}
