// Stand-in for the com.ak live-wallpaper SDK (not served; also named AkManager/WallpaperHelper in
// the sources): opens the system live-wallpaper chooser and keeps the "our wallpaper is set" state.
package com.ak;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AkWallpaper {
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static boolean wallpaperSet;
    private static Bitmap wallpaper;

    public interface Listener {
        void onChanged(boolean value);
    }

    public static synchronized void addListener(Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static synchronized void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static boolean isWallpaperSet() {
        return wallpaperSet;
    }

    /** Starts the live-wallpaper chooser for the given picture; false when it can't be started. */
    public static boolean startWallpaperActivity(Activity activity, int requestCode, Bitmap bitmap) {
        if (activity == null || bitmap == null) {
            return false;
        }
        wallpaper = bitmap;
        try {
            activity.startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Bitmap getWallpaper() {
        return wallpaper;
    }

    /** Called when the wallpaper service is set or unset; tells every listener. */
    public static void setWallpaperSet(boolean set) {
        wallpaperSet = set;
        List<Listener> copy;
        synchronized (AkWallpaper.class) {
            copy = new ArrayList<>(LISTENERS);
        }
        for (Listener listener : copy) {
            listener.onChanged(set);
        }
    }
}
