/*
 * Holds one process-wide data directory path, which stays null until setDataDir is called; the
 * last call wins.
 */
package com.cmcm.cmgame.utils;

public class DataDirManager {
    private static final DataDirManager INSTANCE = new DataDirManager();
    private String dataDir;

    public static DataDirManager getInstance() { return INSTANCE; }

    public void setDataDir(String dir) { dataDir = dir; }

    public String getDataDir() { return dataDir; }
}
