/*
 * Carries one package string that starts empty, not null; CasualGameManager posts it on EventBus
 * on completion.
 */
package com.quick.gamebox.game.holder2;

public class PackageEvent {
    public String pkg = "";
}
