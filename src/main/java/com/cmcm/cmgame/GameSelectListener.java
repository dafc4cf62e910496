package com.cmcm.cmgame;

/**
 * @se::: 游戏选择监听器。
 * @en::: Game select listener.
 */
public interface GameSelectListener {
    void onSelected(String gameId,int index);
}
