/*
 * Draws the frame overlay of one merge item into the player's frame ImageView. renderItem finds
 * the item by uniqueId and asks MergeCanvasUtils for the unit's canvas orientation. It then loads
 * the matching local file with Glide. A disabled render or an item without frameItem clears the
 * image, and an unmatched uniqueId leaves it untouched.
 */
package com.zensavan.videoandsetting.videos.merge.functions.frame.render;

import android.widget.ImageView;

import com.zensavan.GlideUtils;
import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeCanvasUtils;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.view.ToastUtil;

import java.io.File;

public class FrameRender extends Render {
    public static final String TAG = "FrameRender";
    public static final String NAME = "Frame";

    private MergeMediaPlayer mMediaPlayer;

    public FrameRender(MergeMediaPlayer mediaPlayer) {
        super(mediaPlayer);
        mMediaPlayer = mediaPlayer;
    }

    @Override
    public void renderItem(MergeUnit mergeUnit, long uniqueId) {
        ImageView frameContainer = mMediaPlayer.getFrameContainer();
        if (!isEnable()) {
            // Resource id 0 removes the current drawable, so no frame is shown.
            frameContainer.setImageResource(0);
            return;
        }
        MergeItem item = null;
        for (MergeItem i : mergeUnit.mergeItems) {
            if (i.uniqueId == uniqueId) {
                item = i;
                break;
            }
        }
        if(item == null){
            return;
        }

        int frameType = MergeCanvasUtils.getFrameTypeByCanvasInfo(mergeUnit);
        if (item.frameItem == null) {
            frameContainer.setImageResource(0);
        }else{
            RecorderLog.logInfo(TAG,"frameType:"+frameType);
            String filePath = null;
            // -1: portrait, 1: landscape, otherwise square
            if(frameType == -1){
                filePath = item.frameItem.portraitFilePath;
            }else if(frameType == 1){
                filePath = item.frameItem.landscapeFilePath;
            }else{
                filePath = item.frameItem.squareFilePath;
            }
            // A null path or a file no longer on disk shows a toast and sets the item's frameItem
            // to null. Later renders of this item then take the clearing branch instead of
            // toasting again. In this branch the ImageView keeps whatever it already showed.
            if(filePath == null || !new File(filePath).exists()){
                //load fail.
                ToastUtil.showLongToast(R.string.durec_merge_frame_resource_lost_error);
                item.frameItem = null;
            }else{
                GlideUtils.with(mMediaPlayer).load(filePath).into(frameContainer);
            }
        }
    }
}
