/*
 * Gives tests the bytes of a native player library, reading them once and caching them in a static
 * field behind a synchronized accessor. The path comes from the system property. Without that
 * property, gcc compiles the C source into a temporary shared object that is deleted when the JVM
 * exits, and a nonzero gcc exit aborts with gcc's output.
 */
package elvetia.gamebox;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in player library (stubs/native/redfinger_qn.c): the file named by the system
 * property "gamebox.player.lib", or built here with gcc against the running JDK's JNI headers.
 */
public final class PlayerLibrary {
    private static byte[] bytes;

    private PlayerLibrary() {
    }

    public static synchronized byte[] bytes() throws Exception {
        if (bytes == null) {
            String path = System.getProperty("gamebox.player.lib");
            if (path == null) {
                File out = File.createTempFile("libredfinger_qn", ".so");
                out.deleteOnExit();
                String javaHome = System.getProperty("java.home");
                Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2",
                        "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
                        "-o", out.getAbsolutePath(), "stubs/native/redfinger_qn.c", "-lpthread")
                        .redirectErrorStream(true).start();
                // Read the merged output before waitFor so gcc cannot stall on a full pipe.
                String log = new String(gcc.getInputStream().readAllBytes(), "UTF-8");
                if (gcc.waitFor() != 0) {
                    throw new IllegalStateException("gcc failed: " + log);
                }
                path = out.getAbsolutePath();
            }
            bytes = Files.readAllBytes(new File(path).toPath());
        }
        return bytes;
    }
}
