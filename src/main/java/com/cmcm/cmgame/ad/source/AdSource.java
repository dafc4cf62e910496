/*
 * Base type for ad sources: each gives a source-type key and may read its settings from a
 * GameConfig.
 */
package com.cmcm.cmgame.ad.source;

import android.content.Context;

import com.cmcm.cmgame.gamedata.GameConfig;

public abstract class AdSource {


  public abstract String getSourceType();

  /**
   * init cfg here
   */
  public abstract void initConfig(Context context, GameConfig config);
}
