/*
 * Defines the card type, card location and repair state codes, and loads the combined card list
 * for the local video screen. getData runs its work through ThreadHelper.execute. There it checks
 * the storage permission group and, when permission is missing and a callback exists, reports that
 * on the main thread and stops. Otherwise it collects local video cards and then repair cards,
 * puts the repair cards first, and hands the list to the callback on the main thread.
 */
package com.zensavan.videoandsetting.videos.local.data;

import android.content.Context;

import com.zensavan.andpermission.AndPermission;
import com.zensavan.andpermission.Permissions;
import com.zensavan.util.RecorderLog;
import com.zensavan.threading.ThreadHelper;

import java.util.ArrayList;

public class CardInfoManager {
    /**
     * Type codes stored on CardInfo; other classes cast getData() to VideoInfo or RepairVideoInfo
     * based on this value.
     */
    public static final int DATA_TYPE_CLASSIFY = 0;
    public static final int DATA_TYPE_VIDEO = 1;
    public static final int DATA_TYPE_IMAGE_CARD = 2;
    public static final int DATA_TYPE_VIDEO_CARD = 3;
    public static final int DATA_TYPE_FEED_CARD = 4;
    public static final int DATA_TYPE_REPAIR_VIDEO = 5;
    public static final int DATA_TYPE_PUBLISH_CARD = 6;
    public static final int DATA_TYPE_NATIVE_AD = 7;

    public static final int CARD_LOCATION_TOP = 0;
    public static final int CARD_LOCATION_BOTTOM = 1;

    /**
     * State values kept in RepairVideoInfo.state; new repair cards start at
     * REPAIR_STATE_NO_REPAIRED.
     */
    public static final int REPAIR_STATE_NO_REPAIRED = 0;
    public static final int REPAIR_STATE_REPAIRING = 1;
    public static final int REPAIR_STATE_WAITING_REPAIRED = 2;
    public static final int REPAIR_STATE_REPAIRED = 3;

    public interface ICloudInfoCallback {
        void onDataReady(ArrayList<CardInfo> cardInfoArrayList);

        void onNoStoragePermission();
    }

    private static final String TAG = "CardInfoManager";

    public static void getData(final Context context, final ICloudInfoCallback callback) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                boolean hasPermission = AndPermission.hasPermission(context, Permissions.PermissionGroups.storage);
                RecorderLog.logInfo(TAG, "hasPermission:" + hasPermission);
                if (!hasPermission && callback != null) {
                    ThreadHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNoStoragePermission();
                        }
                    });
                    return;
                }
                RecorderLog.logInfo(TAG, "start get video list");
                // Declared final so the main-thread runnable below can capture it.
                final ArrayList<CardInfo> cardInfoArrayList = new ArrayList<>();

                ArrayList<CardInfo> data = new LocalVideoCard().getData(context);
                RecorderLog.logInfo(TAG, "get local video list success size:" + data.size());
                cardInfoArrayList.addAll(data);

                data = new RepairVideoCard().getData(context);
                RecorderLog.logInfo(TAG, "get repair video list success size:" + data.size());
                // Inserting at index 0 places every repair card before every local video card, and
                // each group keeps its own newest-first order.
                cardInfoArrayList.addAll(0, data);

                if (callback != null) {
                    ThreadHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDataReady(cardInfoArrayList);
                        }
                    });
                }
            }
        });
    }
}
