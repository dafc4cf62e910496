/*
 * Builds newest-first video cards from all video media entities, skipping any entity that
 * VideoInfoProvider cannot turn into a VideoInfo. Before converting, it syncs the entities into
 * the media database, gated by two persistent config flags.
 */
package com.zensavan.videoandsetting.videos.local.data;

import android.content.Context;

import com.zensavan.config.DurecConfig;
import com.zensavan.videoandsetting.provider.MediaEntityProvider;
import com.zensavan.videoandsetting.provider.VideoInfoProvider;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.provider.recovery.RecoveryDBHelper;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoCard implements ICardInfoProvider {
    @Override
    public ArrayList<CardInfo> getData(final Context context) {
        List<MediaEntity> mediaEntities = MediaEntityProvider.getAllVideos(context);
        insertOrRecoveryDataToDB(context, mediaEntities);
        ArrayList<CardInfo> cardInfoArrayList = new ArrayList<>();
        for (MediaEntity mediaEntity : mediaEntities) {
            VideoInfo videoInfo = VideoInfoProvider.getVideoInfo(mediaEntity);
            if (videoInfo == null) {
                continue;
            }
            CardInfo cardInfo = new CardInfo();
            cardInfo.setType(CardInfoManager.DATA_TYPE_VIDEO);
            cardInfo.setData(videoInfo);
            cardInfoArrayList.add(cardInfo);
        }
        Collections.sort(cardInfoArrayList, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                // The long time difference is clamped to -1..1 before the int cast, so the sign
                // survives. Example: o2 at 5000 and o1 at 2000 give 3000, clamped to 1, which
                // sorts o2 before o1 (newest first).
                return (int) Math.max(Math.min(((VideoInfo) o2.getData()).getCreateTime() - ((VideoInfo) o1.getData()).getCreateTime(), 1), -1);
            }
        });
        return cardInfoArrayList;
    }

    //对视频数据进行插入或者还原到数据库
    private void insertOrRecoveryDataToDB(Context context, List<MediaEntity> mediaEntities) {
        // When Ilc is unset, the entities are inserted in full and both flags are set, so the
        // recovery branch is skipped on later calls. When only Rlc is unset, it is set before
        // recovery runs, so recovery is attempted once even if it fails.
        if (!DurecConfig.getInstance(context).isIlc()) {
            MediaPersistence.insert(mediaEntities);
            DurecConfig.getInstance(context).setIlc(true);
            DurecConfig.getInstance(context).setRlc(true);
        } else if (!DurecConfig.getInstance(context).isRlc()) {
            DurecConfig.getInstance(context).setRlc(true);
            if (!RecoveryDBHelper.recoveryData()) {
                // 从数据库中回复数据失败，将数据全量插入一遍
                MediaPersistence.insert(mediaEntities);
            }
        }
    }
}
