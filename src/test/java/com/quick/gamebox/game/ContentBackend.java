package com.quick.gamebox.game;

import servers.GameBoxServer;
import servers.GameContentServer;

/**
 * One backend for the whole test run: the game box server on 127.0.0.1, with the content
 * endpoints (games, casual games, uploads, videos, creators) answered by GameContentServer behind
 * it. Sets gamebox.api.url before the app makes its first request.
 */
public final class ContentBackend {
    private static GameBoxServer box;
    private static GameContentServer content;

    private ContentBackend() {
    }

    public static synchronized GameContentServer start() {
        if (content == null) {
            try {
                content = new GameContentServer();
                content.start(0);
                box = new GameBoxServer().start(0);
                box.setFallback(content.baseUrl());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("gamebox.api.url", box.getBaseUrl());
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
