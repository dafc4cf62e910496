/*
 * Shows and hides the intro and outro overlays on the merge player as playback progress moves.
 * renderWhenDataChanged must run first: it finds the intro and outro items, hands their info to
 * the player and sums every item's progress length into maxProgress. renderProgress then uses
 * those cached values to decide, for each progress value, which overlay is visible. Both methods
 * do nothing while the render is disabled.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class IntroOutroRender extends Render {

    public static final String NAME = "IntroOutroRender";
    public static final int INTRO_OUTRO_FADE_IN_OUT_DURATION = 1000;

    private long maxProgress;
    // intro
    private MergeItem mIntro;
    // outro
    private MergeItem mOutro;

    public IntroOutroRender(MergeMediaPlayer mergeMediaPlayer) {
        super(mergeMediaPlayer);
    }

    @Override
    public void renderWhenDataChanged(MergeUnit mergeUnit) {
        if (!isEnable()) {
            return;
        }
        // Cleared first so that an intro or outro removed from the new unit no longer stays cached
        // from the previous data.
        mIntro = null;
        mOutro = null;
        maxProgress = 0;
        for (MergeItem mergeItem : mergeUnit.mergeItems) {
            // maxProgress ends up as the total length of all items, intro and outro included,
            // which renderProgress uses to place the outro window at the end.
            maxProgress += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            if (mergeItem.isIntro()) {
                // If several items are intros, the loop keeps overwriting, so the last one wins.
                mIntro = mergeItem;
                mPlayer.setIntroInfo(mergeItem.introOutroInfo);
            } else if (mergeItem.isOutro()) {
                mOutro = mergeItem;
                mPlayer.setOutroInfo(mergeItem.introOutroInfo);
            }
        }
    }

    @Override
    public void renderProgress(MergeUnit mergeUnit, long progress) {
        if (!isEnable()) {
            return;
        }
        // 开场展示
        if (mIntro != null) {
            // The intro view is made visible before the range check; outside the window it is
            // hidden again at once.
            mPlayer.showIntro();
            long introOutDurationMaxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mIntro);
            // The intro window is [0, introLength). Example: intro length 3000 shows it for
            // progress 0 to 2999 and hides it from 3000.
            if (progress >= 0 && progress < introOutDurationMaxProgress) {
                mPlayer.setIntroAlpha(1);
                mPlayer.hideOutro();
            } else {
                mPlayer.hideIntro();
            }
        } else {
            mPlayer.hideIntro();
        }

        if (mOutro != null) {
            long outroDurationMaxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mOutro);
            // The outro window is the last outroLength of the total, both ends included. Example:
            // items of 3000, 10000 and 2000 give maxProgress 15000, so progress 13000 to 15000
            // shows the outro. This check runs after the intro one, so where the windows overlap
            // the outro wins and hides the intro.
            if (progress >= maxProgress - outroDurationMaxProgress && progress <= maxProgress) {
                mPlayer.showOutro();
                mPlayer.hideIntro();
                mPlayer.setOutroAlpha(1);
            } else {
                mPlayer.hideOutro();
            }
        } else {
            mPlayer.hideOutro();
        }
    }

}
