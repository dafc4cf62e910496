package com.quick.gamebox.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Called from the article page's script (window.imagelistener.openImage) when an image is tapped:
 * opens the image in a picture viewer.
 */
public class MJavascriptInterface {
    private final Activity activity;

    public MJavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openImage(String img, String[] imageUrls) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(img), "image/*");
        intent.putExtra("imageUrls", imageUrls);
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
