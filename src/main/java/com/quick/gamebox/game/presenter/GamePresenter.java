package com.quick.gamebox.game.presenter;

import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;

public class GamePresenter extends WeakViewHolder<GamePresenter.GameView2> {


    public GamePresenter(GameView2 gameView2) {
        super(gameView2);
    }

    public interface GameView2 extends BaseView{

    }
}
