/*
 * Ad source whose type key is the one AdLoaderManager maps to CsjLoaderFactory; it needs no
 * settings.
 */
package com.cmcm.cmgame.ad.source;

import android.content.Context;

import com.cmcm.cmgame.gamedata.GameConfig;

public class CsjAdSource extends AdSource {

  @Override
  public String getSourceType() {
    return "穿山甲";
  }

  @Override
  public void initConfig(Context context, GameConfig config) {

    //csj无须配置
  }
}
