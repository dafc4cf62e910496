package elvetia.gamebox;

import android.content.Context;

import com.lorrodex.sdk.util.FileUtils;

import java.io.File;

public class ZipUtil {
    private static ZipUtil instance;

    private ZipUtil() {
    }

    public static synchronized ZipUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ZipUtil();
        }
        return instance;
    }

    /** Extracts every entry into destDir; false on an error or an entry leaving destDir. */
    public boolean unzip(File zip, String destDir) {
        return FileUtils.unzip(zip, destDir);
    }
}
