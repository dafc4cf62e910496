/*
 * Extracts zip archives from a file or a stream into a directory, creating folders as the entries
 * need them.
 */
package com.cmcm.cmgame.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public static void unzipFile(String zipPath, String destDir) throws IOException {
        try (InputStream in = new FileInputStream(zipPath)) {
            unzip(in, destDir);
        }
    }

    /** Entries that would land outside destDir are refused. */
    public static void unzip(InputStream in, String destDir) throws IOException {
        // The trailing separator stops a sibling such as /data/game2 from passing the prefix test
        // for /data/game.
        String base = new File(destDir).getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // An entry such as ../x resolves above destDir and aborts the whole extraction
                // with IOException. Files written before it stay on disk.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created because a file entry can come without a directory
                    // entry before it.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // Copies only the current entry's data, because the zip stream reports end
                        // of input at the end of each entry.
                        FileUtils.copy(zip, os);
                    }
                }
            }
        }
    }
}
