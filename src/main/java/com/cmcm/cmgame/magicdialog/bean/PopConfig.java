/*
 * Gson model of the pop-up reply: a list under "pops", each with scene, title, message and target
 * strings. MagicDialogManager matches on scene and passes target to GameLauncher.
 */
package com.cmcm.cmgame.magicdialog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Pop-up dialogs the server configures, by scene. */
public class PopConfig {
    @SerializedName("pops")
    private List<Pop> pops;

    public List<Pop> getPops() { return pops; }

    /**
     * The fields are public and read directly, with no getters.
     */
    public static class Pop {
        @SerializedName("scene")
        public String scene;
        @SerializedName("title")
        public String title;
        @SerializedName("message")
        public String message;
        @SerializedName("target")
        public String target;
    }
}
