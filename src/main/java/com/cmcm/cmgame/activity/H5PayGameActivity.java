package com.cmcm.cmgame.activity;

/** The game screen of games that sell in-game items; its menu floats by default. */
public class H5PayGameActivity extends H5GameActivity {
}
