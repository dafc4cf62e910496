/*
 * Runs LocalVideoCard's query for local video cards as a task on ThreadUtils' executor and hands
 * the cards to the view obtained through getView().
 */
package com.quick.gamebox.publish.presenter;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;
import com.quick.gamebox.utils.ThreadUtils;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.LocalVideoCard;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoPresenter extends WeakViewHolder<LocalVideoPresenter.LocalVideoView> {

    public interface LocalVideoView extends BaseView {
        void showLocalVideos(List<CardInfo> localVideos);
    }

    public LocalVideoPresenter(LocalVideoView view) {
        super(view);
    }

    public void loadLocalVideos(){
        LocalVideoCard localVideoCard = new LocalVideoCard();
        ThreadUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CardInfo> localVideoCardData = localVideoCard.getData(MyApplication.initMainProcess());
                // The view is called from inside the executor task and receives either the cards
                // found or a new empty ArrayList.
                if(localVideoCardData.size() > 0){
                    getView().showLocalVideos(localVideoCardData);
                }else{
                    getView().showLocalVideos(new ArrayList<>());
                }
            }
        });
    }
}
