/*
 * Turns the files returned by MediaEntityProvider.getAllRecFiles into repair-video cards, ordered
 * newest modification time first. It skips any file whose name contains the base name of the
 * recording service's current save path. Each file becomes a RepairVideoInfo in the not-repaired
 * state, flagged as known resolution when its path contains "_vi_".
 */
package com.zensavan.videoandsetting.videos.local.data;

import android.content.Context;
import android.text.TextUtils;

import com.zensavan.RecordService;
import com.zensavan.videoandsetting.provider.MediaEntityProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RepairVideoCard implements ICardInfoProvider {
    @Override
    public ArrayList<CardInfo> getData(Context context) {
        List<File> files = MediaEntityProvider.getAllRecFiles();
        ArrayList<CardInfo> cardInfoArrayList = new ArrayList<>();
        String recordingVideoName = getCurRecordingFileName(context);
        for (File file : files) {
            //录制过程中不显示在修复卡片列表中
            if (!TextUtils.isEmpty(recordingVideoName)) {
                // This is a substring match. Example: save path "/v/abc.mp4" yields "abc", so any
                // file whose name contains "abc" is hidden.
                if (file.getName().contains(recordingVideoName)) {
                    //如果是录制的，不显示
                    continue;
                }
            }
            CardInfo cardInfo = new CardInfo();
            cardInfo.setType(CardInfoManager.DATA_TYPE_REPAIR_VIDEO);
            cardInfo.setData(getRepairVideoInfo(file));
            cardInfoArrayList.add(cardInfo);
        }
        Collections.sort(cardInfoArrayList, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                // Same clamp-to-sign comparator as for local videos, here on lastModified, giving
                // a descending date order.
                return (int) Math.max(Math.min(((RepairVideoInfo) o2.getData()).date - ((RepairVideoInfo) o1.getData()).date, 1), -1);
            }
        });
        return cardInfoArrayList;
    }

    /**
     * 将file转换成修复视频的数据类
     */
    private static RepairVideoInfo getRepairVideoInfo(File file) {
        RepairVideoInfo repairVideoInfo = new RepairVideoInfo();
        repairVideoInfo.path = file.getAbsolutePath();
        repairVideoInfo.title = file.getName();
        repairVideoInfo.size = file.length();
        // File.lastModified returns 0 for a missing file, which sorts such an entry last.
        repairVideoInfo.date = file.lastModified();
        //路径包含_vi_时视为已知分辨率
        repairVideoInfo.isKnowResolution = repairVideoInfo.path.contains("_vi_");
        repairVideoInfo.state = CardInfoManager.REPAIR_STATE_NO_REPAIRED;
        return repairVideoInfo;
    }

    /**
     * 如果在视频录制期间，获取录制视频的名字
     */
    private static String getCurRecordingFileName(Context context) {
        // Returns null when there is no save path or its file name has no ".mp4"; otherwise
        // returns the text before the last ".mp4".
        String fileName = null;
        String filePath = RecordService.getInstance(context).getSavePath();
        if (TextUtils.isEmpty(filePath)) {
            return fileName;
        }
        File file = new File(filePath);
        String name = file.getName();
        int i = name.lastIndexOf(".mp4");
        if (i < 0) {
            return fileName;
        }
        return name.substring(0, i);
    }

    /**
     * Mutable card data for a repair entry. equals compares only path, so two entries for the same
     * file match even if their state, progress or selection differ.
     */
    public static class RepairVideoInfo {
        public String path;
        public String title;
        public long size;
        public long date;
        /**
         * One of the CardInfoManager REPAIR_STATE_* values.
         */
        public int state;
        public boolean isKnowResolution;
        public boolean isSelected = false;
        public int progress;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RepairVideoInfo) {
                RepairVideoInfo other = (RepairVideoInfo) obj;
                return TextUtils.equals(path, other.path);
            }
            return false;
        }
    }
}
