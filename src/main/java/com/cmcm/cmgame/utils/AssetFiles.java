package com.cmcm.cmgame.utils;

import android.content.Context;

import java.io.InputStream;

public class AssetFiles {
    /** The asset's text, or null when it is missing. */
    public static String readText(Context context, String name) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(name)) {
            return FileUtils.readStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
