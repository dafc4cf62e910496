/*
 * Cube row view that can be told to load an ad for a list position.
 */
package com.cmcm.cmgame.cube.flowad;

import com.cmcm.cmgame.cube.CubeItemView;

public interface FlowAdView extends CubeItemView {
    void loadAd(int position);
}
