/*
 * File helpers built on java.io: finding or creating the SDK folder, listing, creating and
 * recursively deleting directories, and reading and writing whole files as UTF-8 text. Failures
 * come back as null or false rather than as exceptions. The exceptions are readStream and copy,
 * which pass IOException on to their callers.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    /** The SDK's own folder in the app's files dir. */
    public static File getStorageDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "cmgamesdk");
        // Returns null when the folder is missing and cannot be created, so callers must check the
        // result before use.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static List<File> listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // Null for a missing path or a path that is not a directory, as File.listFiles returns;
        // otherwise a modifiable copy of the entries.
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    public static void prepareDir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            // Children are deleted first because File.delete fails on a non-empty directory. The
            // result reports only whether the top file was deleted.
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean writeFile(String path, String text) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Replaces any existing content of the file.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Null when the file is missing or unreadable. */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Collects every byte before decoding once, so a multi-byte UTF-8 character split across
        // two buffer reads still decodes correctly.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
