package app.secure;

import java.io.File;

/**
 * A storage location shared by several stores: its name and directory, open until closed.
 */
public class StorageHandle {
    private final String name;
    private final File dir;
    private volatile boolean closed;

    public StorageHandle(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public File getDir() {
        return dir;
    }

    /** Creates the directory. */
    public void prepare() {
        dir.mkdirs();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
