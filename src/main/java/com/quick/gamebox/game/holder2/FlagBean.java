/*
 * Bundles a name, a package string and an enabled flag behind plain getters and setters with no
 * validation, so the fields stay null or false until they are set.
 */
package com.quick.gamebox.game.holder2;

public class FlagBean {
    private String name;
    private String pkg;
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
