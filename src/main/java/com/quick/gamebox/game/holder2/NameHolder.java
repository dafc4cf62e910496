/*
 * Carries a name and a package string through plain getters and setters; CasualGameManager posts
 * instances on EventBus with only the package set.
 */
package com.quick.gamebox.game.holder2;

public class NameHolder {
    private String name;
    private String pkg;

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
