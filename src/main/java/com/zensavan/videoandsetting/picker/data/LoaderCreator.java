/*
 * Maps a loader id to a configured image, video or audio loader and applies its query parameters
 * before returning it. Folder-limited loaders read their folder list from the "IMAGE_DIR" string
 * list in args, whatever the media type. Image loaders also read "SHOW_GIF", which defaults to
 * false.
 */
package com.zensavan.videoandsetting.picker.data;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;

public class LoaderCreator {
    /**
     * ID_ALL_IMGS equals ICursorParser.INDEX_ALL, which is the value ImageLoader.isAllDir checks.
     */
    public static final int ID_ALL_IMGS = 0;
    public static final int ID_IMGS_IN_DIR = 1;
    public static final int ID_ALL_VIDEOS_MP4 = 2;
    public static final int ID_VIDEOS_IN_DIR = 3;
    public static final int ID_ALL_AUDIOS = 4;
    public static final int ID_AUDIOS_IN_DIR = 5;

    public static CursorLoader create(Context context, int id,
                                      Bundle args){
        BaseMediaLoader loader = null;
        switch (id){
            case ID_ALL_IMGS:
                ImageLoader imageLoader = new ImageLoader(context);
                boolean showGIF = args.getBoolean(
                        "SHOW_GIF",false);
                imageLoader.setShowGIF(showGIF);
                loader = imageLoader;
                break;
            case ID_IMGS_IN_DIR:
                ImageLoader dirImgLoader = new ImageLoader(context);
                dirImgLoader.setShowGIF(
                        args.getBoolean("SHOW_GIF",false));
                ArrayList<String> paths = args.getStringArrayList(
                        "IMAGE_DIR");
                dirImgLoader.setDirPaths(paths);
                loader = dirImgLoader;
                break;
            case ID_ALL_VIDEOS_MP4:
                loader = new VideoLoader(context);
                break;
            case ID_VIDEOS_IN_DIR:
                VideoLoader dirVideoLoader = new VideoLoader(context);
                ArrayList<String> videoPaths = args.getStringArrayList(
                        "IMAGE_DIR");
                dirVideoLoader.setDirPaths(videoPaths);
                loader = dirVideoLoader;
                break;
            case ID_ALL_AUDIOS:
                loader = new AudioLoader(context);
                break;
            case ID_AUDIOS_IN_DIR:
                AudioLoader dirAudioLoader = new AudioLoader(context);
                ArrayList<String> audioPaths = args.getStringArrayList(
                        "IMAGE_DIR");
                dirAudioLoader.setDirPaths(audioPaths);
                loader = dirAudioLoader;
                break;
        }
        if(loader == null){
            throw new IllegalArgumentException("The id of Loader is invalid!");
        }
        // Runs after the setters so the selection and its arguments reflect the GIF flag and the
        // folder list.
        loader.configQueryParams();
        return loader;
    }
}
