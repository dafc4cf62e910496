/*
 * Contract for a merge editing tool panel. build wires the panel to the player, merge unit,
 * current item and preview helper, and getView supplies its view. The remaining methods relay
 * preview, player, back-press and activity lifecycle events, and most of the event hooks default
 * to doing nothing.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview;

import android.content.Intent;
import android.view.View;

import com.zensavan.videoandsetting.videos.merge.PreviewHelper;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public interface IToolView {

    void build(MergeMediaPlayer player, MergeUnit mergeUnit, MergeItem currentItem, PreviewHelper previewHelper);

    View getView();

    void startPreview();

    default void onProgressChanged(int progress) {

    }

    default void onPlayerPrepareStateChanged(boolean isPrepared) {
    }

    void previewConfirmClickReport();

    void previewConfirm();

    void onBackPressed();

    default void onCompleted() {
    }

    default void onError(MergeItem curItem) {
    }

    default void onActivityResult(int requestCode, Intent data) {
    }

    default void onActivityResume() {
    }

    default void onActivityPause() {
    }

    /**
     * The modes are applied ahead of setDataSource, so the merge unit is handed to a player
     * already set to the chosen modes.
     */
    default void setMediaPlayerDataSource(MergeMediaPlayer player, int translationMode, int renderMode, MergeUnit mergeUnit) {
        player.setTranslationMode(translationMode);
        player.setRenderMode(renderMode);
        player.setDataSource(mergeUnit);
    }
}
