/*
 * Builds the absolute filesystem locations the client uses for each hosted package and virtual
 * user. All of them are rooted in a "vbox" directory under the host app's private data,
 * device-encrypted or external storage. Every path embeds the host package name read from
 * ClientCore.getInstance() at call time, so ClientCore must be ready before any method here runs.
 * Most getters come in pairs that differ only by a trailing slash. Composed paths call the
 * slash-free form of their parent and append the separator themselves, so no doubled slash
 * appears. Only getConfigRootPath, and getConfigPath through it, touches the disk.
 */
package com.jalmezo.mbox.client.iohook;

import android.os.Environment;

import com.jalmezo.mbox.client.core.ClientCore;

import java.io.File;

public class LocalPackageService {

    private int mVersion;
    /**
     * Null until initialize runs, and assigned at most once after that.
     */
    private static LocalPackageService _instance;


    private LocalPackageService() {
    }

    /**
     * Repeated calls keep the first instance; the static path helpers below work whether or not
     * this has run.
     */
    public static void initialize() {
        if (_instance == null) {
            _instance = new LocalPackageService();
        }
    }


    /**
     * Returns null if initialize has not been called yet.
     */
    public static LocalPackageService getInstance() {
        return _instance;
    }


    /**
     * Has no trailing slash because it names a settings location, not a directory to extend; for
     * userId 0 it yields /data/data/<host>/vbox/0/.dasettings.
     */
    public static String getSettingsProviderDataPath(int userId) {
        return String.format("/data/data/%s/%s/%d/%s", ClientCore.getInstance().getHostPackageName(), "vbox", userId, ".dasettings");
    }

    /**
     * Keyed by apkName under vbox/plugins, a different tree from the vbox/app tree used by
     * getPluginRootPath.
     */
    public static String getDAPluginRootPath(boolean useSlash, String apkName) {
        if (useSlash) {
            return String.format("/data/data/%s/%s/plugins/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", apkName);
        }
        return String.format("/data/data/%s/%s/plugins/%s", ClientCore.getInstance().getHostPackageName(), "vbox", apkName);
    }

    /**
     * Defaults to no trailing slash, unlike getPackageDePath and getRootDataPath, whose short
     * forms default to a slash.
     */
    public static String getLibraryPath(String packageName) {
        return getLibraryPath(packageName, false);
    }

    public static String getLibraryPath(String packageName, boolean useSlash) {
        if (useSlash) {
            return String.format("/data/data/%s/%s/%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", "lib", packageName);
        }
        return String.format("/data/data/%s/%s/%s/%s", ClientCore.getInstance().getHostPackageName(), "vbox", "lib", packageName);
    }

    /**
     * Always ends in a slash, with no slash-free variant.
     */
    public static String getLibraryRootPath() {
        return String.format("/data/data/%s/%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", "lib");
    }

    public static String getLibraryPathForAbi(String packageName, String abi) {
        return getLibraryPathForAbi(packageName, abi, false);
    }

    /**
     * Per-ABI sibling of the shared lib root; abi "arm64-v8a" gives
     * /data/data/<host>/vbox/lib-arm64-v8a/.
     */
    public static String getLibraryRootPathForAbi(String abi) {
        return String.format("/data/data/%s/%s/lib-%s/", ClientCore.getInstance().getHostPackageName(), "vbox", abi);
    }

    public static String getLibraryPathForAbi(String packageName, String abi, boolean useSlash) {
        if (useSlash) {
            return String.format("/data/data/%s/%s/lib-%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", abi, packageName);
        }
        return String.format("/data/data/%s/%s/lib-%s/%s", ClientCore.getInstance().getHostPackageName(), "vbox", abi, packageName);
    }


    /**
     * The external storage File is formatted through its toString, giving its absolute path with
     * no trailing slash, so the format supplies the separator.
     */
    public static String getExternalStorageRootDataPath(int userId) {
        return String.format("%s/Android/data/%s/%s/%d/", Environment.getExternalStorageDirectory(), ClientCore.getInstance().getHostPackageName(), "vbox", userId);
    }

    /**
     * Unlike getExternalStorageRootDataPath, this sits directly under the storage root, outside
     * Android/data and without the host package name.
     */
    public static String getExternalStorageRootPath(int userId) {
        return String.format("%s/%s/%d/", Environment.getExternalStorageDirectory(), "vbox", userId);
    }

    /**
     * Relies on the parent path ending in a slash, so no separator is inserted; user 0 and package
     * "p" give <ext>/Android/data/<host>/vbox/0/p/.
     */
    public static String getExternalStorageRootDataAppPath(int userId, String packageName) {
        return String.format("%s%s/", getExternalStorageRootDataPath(userId), packageName);
    }

    /**
     * Same tree as getRootDataPath, one level up: the per-user directory that holds each package's
     * data directory.
     */
    public static String getInternalStorageRootDataPath(int userId) {
        return String.format("/data/data/%s/%s/%d/", ClientCore.getInstance().getHostPackageName(), "vbox", userId);
    }

    /**
     * The /data/user_de/0 prefix is fixed, so every virtual userId is nested inside the host's own
     * user-0 device-encrypted directory.
     */
    public static String getPackageDePath(int userId, String packageName, boolean useSlash) {
        if (useSlash) {
            return String.format("/data/user_de/0/%s/%s/%d/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", userId, packageName);
        }
        return String.format("/data/user_de/0/%s/%s/%d/%s", ClientCore.getInstance().getHostPackageName(), "vbox", userId, packageName);
    }

    public static String getPackageDePath(int userId, String packageName) {
        return getPackageDePath(userId, packageName, true);
    }


    /**
     * Calling this creates the config root directory as a side effect, but not the named child.
     */
    public static File getConfigPath(String configName) {
        return new File(getConfigRootPath(), configName);
    }

    public static File getConfigRootPath() {
        File configRoot = new File(String.format("/data/data/%s/%s", ClientCore.getInstance().getHostPackageName(), "vbox"));
        // Creates vbox and any missing parents; the File is returned whatever mkdirs reports,
        // including when the directory already exists.
        configRoot.mkdirs();
        return configRoot;
    }

    public static String getPackageInstallerRootPath(boolean isSlash) {
        if (isSlash) {
            return String.format("/data/data/%s/%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", ".session_dir");
        }
        return String.format("/data/data/%s/%s/%s", ClientCore.getInstance().getHostPackageName(), "vbox", ".session_dir");
    }

    /**
     * Builds on the slash-free root to avoid a double slash; sessionId 7 with useSlash true gives
     * /data/data/<host>/vbox/.session_dir/7/.
     */
    public static String getPackageInstallerSessionPath(boolean useSlash, int sessionId) {
        if (useSlash) {
            return String.format("%s/%d/", getPackageInstallerRootPath(false), sessionId);
        }
        return String.format("%s/%d", getPackageInstallerRootPath(false), sessionId);
    }


    public static String getPluginPath(String packageName, boolean useSlash) {
        return getPluginPath(packageName, useSlash, false);
    }

    /**
     * inTempDirectory selects the .installtmp staging tree instead of the installed-app tree.
     */
    public static String getPluginPath(String packageName, boolean useSlash, boolean inTempDirectory) {
        if (useSlash) {
            return String.format("%s/%s/", getPluginRootPath(false, inTempDirectory), packageName);
        }
        return String.format("%s/%s", getPluginRootPath(false, inTempDirectory), packageName);
    }


    /**
     * The APK file name is fixed; package "a.b" in the temp directory gives
     * /data/data/<host>/vbox/app/.installtmp/a.b/base-1.apk.
     */
    public static String getPluginSourcePath(String packageName, boolean inTempDirectory) {
        return String.format("%s/%s", getPluginPath(packageName, false, inTempDirectory), "base-1.apk");
    }


    public static String getPluginSourcePath(String packageName) {
        return getPluginSourcePath(packageName, false);
    }


    /**
     * The signature directory name is used exactly as written here, so code that reads it must
     * match this spelling.
     */
    public static String getPluginSignaturesPath(String packageName, boolean useSlash, boolean inTempDirectory) {
        if (useSlash) {
            return String.format("%s/%s/", getPluginPath(packageName, false, inTempDirectory), ".signatrue");
        }
        return String.format("%s/%s", getPluginPath(packageName, false, inTempDirectory), ".signatrue");

    }

    /**
     * Per-plugin lib directory inside the plugin's own folder, separate from the shared vbox/lib
     * tree built by getLibraryPath.
     */
    public static String getDeprecatedPluginLibraryPath(String packageName, boolean useSlash, boolean inTempDirectory) {
        if (useSlash) {
            return String.format("%s/%s/", getPluginPath(packageName, false, inTempDirectory), "lib");
        }
        return String.format("%s/%s", getPluginPath(packageName, false, inTempDirectory), "lib");
    }

    public static String getDeprecatedPluginLibraryPath(String packageName, boolean useSlash) {
        return getDeprecatedPluginLibraryPath(packageName, useSlash, false);
    }


    /**
     * Package "p" with abi "x86" and no slash gives /data/data/<host>/vbox/app/p/lib-x86.
     */
    public static String getDeprecatedPluginLibraryPathForAbi(String packageName, String abi, boolean useSlash, boolean inTempDirectory) {
        if (useSlash) {
            return String.format("%s/lib-%s/", getPluginPath(packageName, false, inTempDirectory), abi);
        }
        return String.format("%s/lib-%s", getPluginPath(packageName, false, inTempDirectory), abi);
    }

    public static String getDeprecatedPluginLibraryPathForAbi(String packageName, String abi, boolean useSlash) {
        return getDeprecatedPluginLibraryPathForAbi(packageName, abi, useSlash, false);
    }

    public static String getPluginRootPath(boolean useSlash) {
        return getPluginRootPath(useSlash, false);
    }

    public static String getPluginRootPath(boolean useSlash, boolean inTempDirectory) {
        // Packages being installed live under a temporary subdirectory of the app root
        String inTempDirStr = "/.installtmp";

        if (useSlash) {
            // The suffix carries its own leading slash and is appended straight after "app"; with
            // inTempDirectory true and useSlash false the result is
            // /data/data/<host>/vbox/app/.installtmp.
            return String.format("/data/data/%s/%s/%s%s/", ClientCore.getInstance().getHostPackageName(), "vbox", "app", !inTempDirectory ? "" : inTempDirStr);
        }
        return String.format("/data/data/%s/%s/%s%s", ClientCore.getInstance().getHostPackageName(), "vbox", "app", !inTempDirectory ? "" : inTempDirStr);
    }


    /**
     * Defaults to a trailing slash.
     */
    public static String getRootDataPath(int userId, String packageName) {
        return getRootDataPath(userId, packageName, true);
    }

    /**
     * Equals getInternalStorageRootDataPath(userId) followed by packageName.
     */
    public static String getRootDataPath(int userId, String packageName, boolean useSlash) {
        if (useSlash) {
            return String.format("/data/data/%s/%s/%d/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", userId, packageName);
        }
        return String.format("/data/data/%s/%s/%d/%s", ClientCore.getInstance().getHostPackageName(), "vbox", userId, packageName);
    }

    /**
     * Scratch directory in internal storage; getRootExternalDataRubbishPath builds the same name
     * under external Android/data.
     */
    public static String getRootDataRubbishPath() {
        return String.format("/data/data/%s/%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", ".vbox_tmp");
    }

    public static String getRootExternalDataRubbishPath() {
        return String.format("%s/Android/data/%s/%s/%s/", Environment.getExternalStorageDirectory(), ClientCore.getInstance().getHostPackageName(), "vbox", ".vbox_tmp");
    }

    /**
     * Always ends in a slash and has no slash-free variant.
     */
    public static String getOatDexDir(String packageName) {
        return String.format("/data/data/%s/%s/%s/%s/", ClientCore.getInstance().getHostPackageName(), "vbox", "dex", packageName);
    }

}
