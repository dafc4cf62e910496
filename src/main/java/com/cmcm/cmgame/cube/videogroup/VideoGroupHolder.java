/*
 * Row holder for a video-group card: a two-column grid of tiles backed by a VideoItemAdapter built
 * once in the constructor. On bind it looks up the card's VideoGroupInfo in GameDataManager by the
 * container's source and the layout id; if nothing is cached, the grid keeps its previous tiles.
 * Otherwise it sets the tile aspect ratio from the scale string, hands the adapter the container
 * and the layout id for reports, and replaces the items.
 */
package com.cmcm.cmgame.cube.videogroup;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.CubeItemView;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.holder.CubeItemHolder;
import com.cmcm.cmgame.gamedata.manager.GameDataManager;
import com.cmcm.cmgame.utils.SpacingDecoration;

public class VideoGroupHolder extends CubeItemHolder implements CubeItemView {

    private RecyclerView recyclerView;
    private VideoItemAdapter adapter;
    private GridLayoutManager layoutManager;

    protected VideoGroupHolder(View itemView) {
        super(itemView);
        initViews();
    }

    private void initViews() {
        Context context = itemView.getContext();
        recyclerView = itemView.findViewById(R.id.cmgame_sdk_item_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The grid is fixed at two columns, and each tile takes one span.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        int space = context.getResources().getDimensionPixelOffset(R.dimen.cmgame_sdk_video_card_margin) ;
        // The same card margin dimension is passed for both spacing values.
        recyclerView.addItemDecoration(new SpacingDecoration(space, space));
        adapter = new VideoItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(CubeLayoutInfo cubeLayoutInfo, CubeContainer cubeContainer, int stableId) {
        super.bind(cubeLayoutInfo, cubeContainer, stableId);
        VideoGroupInfo videoGroupInfo = (VideoGroupInfo) GameDataManager.getInstance().getCardData(cubeContainer.getSource(), cubeLayoutInfo.getId());
        if (videoGroupInfo == null) {
            return ;
        }
        GameLog.info("VideoGroupHolder", "onResult() called with: result = [" + videoGroupInfo + "]");
        refreshScale(videoGroupInfo);
        // setCube and setSource run before setItems because setItems triggers a rebind, and
        // bindItem reads the cube id and source for its report.
        adapter.setCube(cubeContainer);
        adapter.setSource(cubeLayoutInfo.getId());
        adapter.setItems(videoGroupInfo.getData());
    }

    /**
     * Parses "width:height". For example, "16:9" gives setRatio(16, 9), a ratio of about 1.78.
     * "16" alone gives height 0, which setRatio ignores. A null or non-numeric scale throws; the
     * exception is only logged and the previous ratio stays.
     */
    private void refreshScale(VideoGroupInfo videoGroupInfo) {
        if (videoGroupInfo != null) {
            String scale;
            try {
                scale = videoGroupInfo.getScale();
                String[] scaleRatio = scale.split(":");
                String scaleW = scaleRatio[0];
                String scaleH = "0";
                if (scaleRatio.length >= 2) {
                    scaleH = scaleRatio[1];
                }
                int width = Integer.parseInt(scaleW);
                int height = Integer.parseInt(scaleH);
                adapter.setRatio(width, height);
            } catch (Exception e) {
                GameLog.error("VideoGroupHolder", "BannerCardItemPresenter#refreshScale", e);
            }
        }
    }

    @Override
    protected VideoGroupPresenter createPresenter() {
        return new VideoGroupPresenter(this);
    }
}
