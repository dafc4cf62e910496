/*
 * Placeholder ad source keyed "empty", a type AdLoaderManager does not register, with no settings.
 */
package com.cmcm.cmgame.ad.source;

import android.content.Context;

import com.cmcm.cmgame.gamedata.GameConfig;

public class EmptyAdSource extends AdSource {

  @Override
  public String getSourceType() {
    return "empty";
  }

  @Override
  public void initConfig(Context context, GameConfig config) {

  }
}
