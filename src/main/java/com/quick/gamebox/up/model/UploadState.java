/*
 * Holds a text and an enabled flag as a mutable pair; until set they are null and false.
 */
package com.quick.gamebox.up.model;

public class UploadState {
    private String text;
    private boolean enabled;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
