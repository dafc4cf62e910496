package com.quick.gamebox.game;

import servers.AdTrackServer;
import servers.GameBoxServer;
import servers.GameContentServer;

/**
 * One backend for the whole test run: the shell's game box server on 127.0.0.1, with the content
 * endpoints (games, casual games, uploads, videos, creators) answered by GameContentServer behind
 * it, and the event report server. gamebox.api.url (set by the shell's server) and
 * gamebox.report.url are set before the app makes its first request.
 */
public final class ContentBackend {
    private static GameBoxServer box;
    private static GameContentServer content;
    private static AdTrackServer reports;

    private ContentBackend() {
    }

    public static synchronized GameContentServer start() {
        if (content == null) {
            try {
                content = new GameContentServer();
                content.start(0);
                // The shell's one backend (its tests keep using it after ours), with ours behind it.
                box = com.quick.gamebox.ShellTestSupport.server();
                box.setFallback(content.baseUrl());
                reports = new AdTrackServer().start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // The app's event reports go to 127.0.0.1 too.
        System.setProperty("gamebox.report.url", reports.getUrl());
        // RequestManager keeps the base url in a static that every constructor re-reads, so a
        // client made earlier in this JVM (another test class, another server) follows along.
        new com.quick.gamebox.api.RequestManager(org.robolectric.RuntimeEnvironment.getApplication());
        return content;
    }

    public static GameBoxServer box() {
        start();
        return box;
    }
}
