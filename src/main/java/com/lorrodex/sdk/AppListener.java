package com.lorrodex.sdk;

import com.lorrodex.sdk.beans.AppBean;

/**
 * Progress of an app's download and install in the box.
 */
public interface AppListener {
    void onDownloadComplete(AppBean appBean);

    void onDownloadPause(AppBean appBean);

    void onDownloadResume(AppBean appBean);
}
