package com.cmcm.cmgame.cube;

/** The view side of a cube card, driven by its presenter. */
public interface CubeItemView {
}
