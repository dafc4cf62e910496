// Starts the stand-in servers of stubs/servers on this machine, at the ports that the settings of
// the "start" profile in pom.xml name (README: start the program); the content server and the music
// server have no setting and keep their own ports.
package servers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

public final class StubServers {

    private StubServers() {
    }

    public static void startAll() throws IOException {
        GameContentServer content = new GameContentServer();
        content.start(18081);
        GameBoxServer box = new GameBoxServer().start(port("gamebox.api.url"));
        box.setFallback(content.baseUrl());
        // the config/lc switch that opens the game, find and task tabs (-Dgamebox.start.opengame=true)
        box.setOpenGame(Boolean.getBoolean("gamebox.start.opengame"));
        new CloudGameServer(null).start(port("gamebox.sdk.url"), 2);
        new AdTrackServer().start(port("gamebox.report.url"));
        new CmGameServer().start(port("cmgame.server.url"));
        new RecorderFileServer().start(port("recorder.download.url"));
        new MusicServer().start(MusicServer.DEFAULT_PORT);
        File playerLib = new File(System.getProperty("gamebox.player.lib", "target/native/libredfinger_qn.so"));
        if (playerLib.isFile()) {
            new PlayLibServer(Files.readAllBytes(playerLib.toPath())).start(port("gamebox.lib.url"));
        }
    }

    /** The port of a setting's URL: the start profile points each setting at this machine. */
    private static int port(String setting) {
        return URI.create(System.getProperty(setting)).getPort();
    }
}
