/*
 * Presenter for the game screen that only holds its view weakly and defines no operations.
 */
package com.quick.gamebox.game.presenter;

import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;

public class GamePresenter extends WeakViewHolder<GamePresenter.GameView> {


    public GamePresenter(GameView gameView) {
        super(gameView);
    }

    public interface GameView extends BaseView{

    }
}
