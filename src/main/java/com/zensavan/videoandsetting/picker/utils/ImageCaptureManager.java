package com.zensavan.videoandsetting.picker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zensavan.scene.share.provider.FileProviderUri;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the camera intent of the image picker: the photo goes to a new JPEG file in the public
 * pictures folder, handed to the camera app as a FileProvider URI with write access, and is added
 * to the gallery after the shot.
 */
public class ImageCaptureManager {
    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private static final String CAPTURED_PHOTO_DATE_KEY = "mDateAdded";

    private final Context mContext;
    private String mCurrentPhotoPath;
    private long mDateAdded;

    public ImageCaptureManager(Context context) {
        this.mContext = context;
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("cannot create " + storageDir);
        }
        File image = new File(storageDir, "JPEG_" + timeStamp + ".jpg");
        mCurrentPhotoPath = image.getAbsolutePath();
        mDateAdded = System.currentTimeMillis() / 1000;
        return image;
    }

    public Intent dispatchTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) == null) {
            throw new IOException("no camera app");
        }
        File file = createImageFile();
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mContext, FileProviderUri.getAuthority(mContext), file));
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return takePictureIntent;
    }

    public void galleryAddPic() {
        if (mCurrentPhotoPath == null) {
            return;
        }
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(mCurrentPhotoPath)));
        mContext.sendBroadcast(mediaScanIntent);
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && mCurrentPhotoPath != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, mCurrentPhotoPath);
            savedInstanceState.putLong(CAPTURED_PHOTO_DATE_KEY, mDateAdded);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
            mDateAdded = savedInstanceState.getLong(CAPTURED_PHOTO_DATE_KEY);
        }
    }
}
