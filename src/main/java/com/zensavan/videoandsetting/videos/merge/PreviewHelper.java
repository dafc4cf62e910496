/*
 * Holds a preview launch prepared ahead of time. setPreviewTask captures the merge unit, the two
 * positions and the tool view in a Runnable that opens MergeVideoAndImagePreviewActivity, and
 * preview runs that Runnable later. Until setPreviewTask is called, preview does nothing. The
 * source string is only stored and returned here.
 */
package com.zensavan.videoandsetting.videos.merge;

import android.app.Activity;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;

public class PreviewHelper {

    private Activity mActivity;
    private String mSource;
    /**
     * Null until setPreviewTask is called, and replaced on each later call, so preview always
     * launches with the most recent arguments.
     */
    private Runnable mPreviewTask;
    private Runnable mSaveFinishTask;

    public PreviewHelper(Activity activity, Runnable saveFinishTask) {
        mActivity = activity;
        mSaveFinishTask = saveFinishTask;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public void setPreviewTask(final MergeUnit mergeUnit, final int position, final int setPosition, final IToolView iToolView) {
        mPreviewTask = () -> MergeVideoAndImagePreviewActivity.start(mActivity,mSaveFinishTask,mergeUnit,position,setPosition,iToolView);
    }

    public void preview() {
        if (mPreviewTask != null) {
            mPreviewTask.run();
        }
    }
    
}
