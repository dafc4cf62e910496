// Starts the stand-in servers of stubs/servers on this machine, at the ports that the settings of
// the "start" profile in pom.xml name (README: start the program).
package servers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class StubServers {

    private StubServers() {
    }

    public static void startAll() throws IOException {
        GameContentServer content = new GameContentServer();
        content.start(18081);
        GameBoxServer box = new GameBoxServer().start(18080);
        box.setFallback(content.baseUrl());
        // the config/lc switch that opens the game, find and task tabs (-Dgamebox.start.opengame=true)
        box.setOpenGame(Boolean.getBoolean("gamebox.start.opengame"));
        new CloudGameServer(null).start(18082, 2);
        new AdTrackServer().start(18084);
        new CmGameServer().start(18085);
        new RecorderFileServer().start(18086);
        new MusicServer().start(8790);
        File playerLib = new File(System.getProperty("gamebox.player.lib", "target/native/libredfinger_qn.so"));
        if (playerLib.isFile()) {
            new PlayLibServer(Files.readAllBytes(playerLib.toPath())).start(18083);
        }
    }
}
