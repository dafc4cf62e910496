package com.cmcm.cmgame.callback;

import com.cmcm.cmgame.topview.TopViewSource;

/** The host's SDK listener; it supplies the game page's top view. */
public interface SdkListener extends TopViewSource {
}
