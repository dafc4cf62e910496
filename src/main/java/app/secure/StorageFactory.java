package app.secure;

import java.io.File;

/**
 * Where a store's file lives, e.g. new File(context.getFilesDir(), storageName + "/" + prefsName).
 */
public interface StorageFactory {
    File getFile(String storageName, String prefsName);
}
