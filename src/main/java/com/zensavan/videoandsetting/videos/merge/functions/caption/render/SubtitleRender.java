/*
 * Drives subtitle visibility on the player's caption wall as playback moves. When a unit's data
 * changes, the wall is cleared and rebuilt with every snippet added but hidden, and editing is
 * turned off. On each progress tick, each snippet is shown if the position falls inside its
 * start-end window and hidden otherwise. renderWhenDataChanged has to run before renderProgress,
 * since progress only toggles captions that already exist, by id.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.render;

import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.CaptionWall;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

import java.util.List;

public class SubtitleRender extends Render {
    public static final String NAME = "SubtitleRender";
    private CaptionWall mCaptionWall;

    public SubtitleRender(MergeMediaPlayer player) {
        super(player);
        mCaptionWall = player.getCaptionWall();
    }

    @Override
    public void renderWhenDataChanged(MergeUnit unit) {
        mCaptionWall.clearCaptions();
        for (SubtitleSnippetInfo info : unit.subtitleSnippetInfos) {
            mCaptionWall.addCaption(info);
            // addCaption focuses and shows each new item, so hiding it right away keeps the
            // rebuilt wall blank until a progress tick reveals the snippets that are due.
            mCaptionWall.hideCaption(info.id);
        }
        // Turning editing off also drops any selection without notifying the wall's state
        // listener.
        mCaptionWall.setEditable(false);
    }

    @Override
    public void renderProgress(MergeUnit unit, long ms) {
        if (isEnable() && hasData(unit)) {
            drawSubtitle((int) ms, unit.subtitleSnippetInfos);
        }
    }

    private void drawSubtitle(int position, List<SubtitleSnippetInfo> infos) {
        for (SubtitleSnippetInfo info : infos) {
            long time = position;
            // Both bounds are inclusive: a snippet with startTime 1000 and endTime 3000 is shown
            // at 1000 and at 3000, and hidden at 3001.
            if (time >= info.startTime && time <= info.endTime) {
                mCaptionWall.showCaption(info.id);
            } else {
                mCaptionWall.hideCaption(info.id);
            }
        }
    }

    private boolean hasData(MergeUnit unit) {
        // A null unit or an empty snippet list skips drawing, so captions keep whatever visibility
        // they last had.
        return unit != null && !unit.subtitleSnippetInfos.isEmpty();
    }
}
