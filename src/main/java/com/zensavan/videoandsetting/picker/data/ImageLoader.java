/*
 * Queries MediaStore for JPEG, PNG, JPG and, optionally, GIF images, optionally limited to given
 * folders, and maps each row to an ImageInfo with width and height. Folders come from the
 * MediaStore bucket id and name. Only the loader created with id INDEX_ALL builds the all-images
 * directory, where folder names give priorities: RecordMasterScreenshots 0, RecordMasterEdit 1,
 * Screenshots 2, any other 4. sortAllMediaDirectory then orders that directory by priority and,
 * within one priority, newest first.
 */
package com.zensavan.videoandsetting.picker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.zensavan.videoandsetting.picker.entity.AllMediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.LoaderUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageLoader extends BaseMediaLoader<ImageInfo> {

    private static final String DIR_RM_SCREENSHOTS = "RecordMasterScreenshots";
    private static final String DIR_SCREENSHOTS = "Screenshots";
    private static final String DIR_RM_EDITS = "RecordMasterEdit";
    private static final String DIR_DCIM = "DCIM";
    private static final String DIR_CAMERA = "Camera";
    private static final String DIR_100MEDIA = "100MEDIA";

    private static final String[] IMAGE_PROJECTION = {
            Projection._ID,
            Projection.DATA,
            Projection.BUCKET_ID,
            Projection.BUCKET_DISPLAY_NAME,
            Projection.DATE_ADDED,
            Projection.MIME_TYPE,
            Projection.SIZE,
            Projection.WIDTH,
            Projection.HEIGHT
    };
    /**
     * Adds a fourth MIME placeholder in createSelection and a fourth argument in
     * createSelectionArgs. Set it before configQueryParams so that the two agree.
     */
    private boolean mShowGIF;
    /**
     * Null or empty means no folder filter; it is read when configQueryParams builds the
     * selection.
     */
    private List<String> mDirPaths;

    public ImageLoader(Context context) {
        super(context);
    }

    public void setShowGIF(boolean showGIF) {
        mShowGIF = showGIF;
    }

    public void setDirPaths(List<String> dirs) {
        mDirPaths = dirs;
    }

    @Override
    public Uri createUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] createProjection() {
        return IMAGE_PROJECTION;
    }

    @Override
    public String createSelection() {
        try {
            StringBuilder selection = new StringBuilder();
            if(mDirPaths != null && mDirPaths.size() > 0){
                Pair<String,String> dirIdName = LoaderUtils.parseDirInfoFromPathList(mDirPaths);
                selection.append(Projection.BUCKET_ID).append(" IN ('").append(dirIdName.first).append("') ")
                        .append("AND ")
                        .append(Projection.BUCKET_DISPLAY_NAME).append(" IN ('").append(dirIdName.second).append("') ")
                        .append("AND (");
            }
            selection.append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                    .append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                    .append(MediaStore.Images.Media.MIME_TYPE).append("=? ");
            if (mShowGIF) {
                selection.append(" or ").append(MediaStore.Images.Media.MIME_TYPE)
                        .append("=?");
            }
            if(mDirPaths != null && mDirPaths.size() > 0){
                selection.append(")");
            }
            return selection.toString();
        }catch (NullPointerException | IndexOutOfBoundsException e){
            throw e;
        }
    }

    @Override
    public String[] createSelectionArgs() {
        if (mShowGIF) {
            return new String[]{MediaMimeType.IMAGE_JPEG, MediaMimeType.IMAGE_PNG, MediaMimeType.IMAGE_JPG, MediaMimeType.IMAGE_GIF};
        } else {
            return new String[]{MediaMimeType.IMAGE_JPEG, MediaMimeType.IMAGE_PNG, MediaMimeType.IMAGE_JPG};
        }
    }

    @Override
    public void sortAllMediaDirectory(AllMediaDirectory<ImageInfo> allMediaDirectory) {
        Collections.sort(allMediaDirectory.getMediaItems(), new Comparator<ImageInfo>() {
            @Override
            public int compare(ImageInfo o1, ImageInfo o2) {
                String parentName1 = getParentFileName(o1.getPath());
                String parentName2 = getParentFileName(o2.getPath());
                int priority1 = o1.getPriority();
                int priority2 = o2.getPriority();
                if(TextUtils.equals(parentName1,DIR_RM_SCREENSHOTS)
                   || TextUtils.equals(parentName1,DIR_SCREENSHOTS)
                   || TextUtils.equals(parentName1,DIR_RM_EDITS))
                    priority1 = 0;
                if(TextUtils.equals(parentName2,DIR_RM_SCREENSHOTS)
                   || TextUtils.equals(parentName2,DIR_SCREENSHOTS)
                   || TextUtils.equals(parentName2,DIR_RM_EDITS))
                    priority2 = 0;
                if(priority1 > priority2){
                    return 1;
                }else if(priority1 < priority2){
                    return -1;
                }else {
                    if(o1.getDateAdded() > o2.getDateAdded()){
                        return -1;
                    } else if (o1.getDateAdded() < o2.getDateAdded()){
                        return 1;
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Returns the immediate parent directory name, e.g. "/a/b/c.jpg" gives "b", or "" when the
     * path has no parent.
     */
    private String getParentFileName(String filePath){
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        return parentFile == null ? "": parentFile.getName();
    }

    @Override
    public String getAllDirName() {
        return getContext().getString(com.zensavan.R.string.durec_all_images);
    }

    @Override
    public int setPriority(String dirName) {
        int priority;
        if(TextUtils.equals(dirName, DIR_RM_SCREENSHOTS)){
            priority = 0;
        } else if(TextUtils.equals(dirName, DIR_RM_EDITS)){
            priority = 1;
        } else if(TextUtils.equals(dirName, DIR_SCREENSHOTS)){
            priority = 2;
        } else {
            priority = 4;
        }
        return priority;
    }

    @Override
    public ImageInfo parseData(MediaItem baseInfo, Cursor cursor) {
        int w = (int) getValueFromCursor(cursor, Projection.WIDTH, 0);
        int h = (int) getValueFromCursor(cursor, Projection.HEIGHT, 0);
        return new ImageInfo(baseInfo, w, h);
    }

    @Override
    public MediaItem.MediaType parseMediaType(String path, String mimeType) {
        if (TextUtils.equals(mimeType, MediaMimeType.IMAGE_GIF)
                || TextUtils.equals(mimeType, MediaMimeType.IMAGE_JPEG)
                || TextUtils.equals(mimeType, MediaMimeType.IMAGE_JPG)
                || TextUtils.equals(mimeType, MediaMimeType.IMAGE_PNG)) {
            //图片
            return MediaItem.MediaType.IMAGE;
        }
        return MediaItem.MediaType.INVALID;
    }

    @Override
    public Pair<String, String> parseFileFolder(Cursor cursor) {
        String bucketId = getValueFromCursor(cursor, Projection.BUCKET_ID, "-1");
        String bucketName = getValueFromCursor(cursor,
                Projection.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(bucketId, bucketName);
    }

    @Override
    public String createSortOrder() {
        return Projection.DATE_ADDED + " DESC";
    }

    @Override
    public boolean isAllDir(int id) {
        return id == ICursorParser.INDEX_ALL;
    }

    @Override
    public boolean needSetPriority() {
        return true;
    }
}
