package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Values stored encrypted on the "secure" thread and read back, also by a new instance. */
@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SecurePreferences open(File dir) {
        StorageHandle handle = new StorageHandle("store", dir);
        SecurePreferences prefs = new SecurePreferences((storage, name) -> new File(dir, storage + "-" + name + ".dat"), handle, "user");
        prefs.init(new ValueCipher());
        return prefs;
    }

    private static void flush(SecurePreferences prefs) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        prefs.flushAsync(latch);
        long end = System.currentTimeMillis() + 10000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
    }

    @Test
    public void valuesAreWrittenEncryptedAndReadBack() throws Exception {
        File dir = folder.newFolder();
        SecurePreferences prefs = open(dir);
        assertFalse(prefs.isFailed());
        assertTrue(prefs.putString("name", "secret-value"));
        assertTrue(prefs.putInt("level", 7));
        assertTrue(prefs.putLong("coins", 1234567890123L));
        assertTrue(prefs.putString("gone", "x"));
        assertTrue(prefs.remove("gone"));
        assertEquals("secret-value", prefs.getString("name", null));
        flush(prefs);

        File file = new File(dir, "store-user.dat");
        String onDisk = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(onDisk.contains("secret-value"));
        assertFalse(onDisk.contains("name"));

        SecurePreferences reopened = open(dir);
        assertFalse(reopened.isFailed());
        assertEquals("secret-value", reopened.getString("name", null));
        assertEquals(7, reopened.getInt("level", 0));
        assertEquals(1234567890123L, reopened.getLong("coins", 0));
        assertEquals("default", reopened.getString("gone", "default"));
    }

    @Test
    public void anotherCipherKeyFailsTheMarkerAndReadsDefaults() throws Exception {
        File dir = folder.newFolder();
        SecurePreferences prefs = open(dir);
        prefs.putString("name", "v");
        flush(prefs);

        // A store opened under another name hashes its keys differently, so it cannot read the
        // marker written for "user" and starts its own.
        StorageHandle handle = new StorageHandle("store", dir);
        SecurePreferences other = new SecurePreferences((storage, name) -> new File(dir, "store-user.dat"), handle, "other");
        other.init(new ValueCipher());
        assertFalse(other.isFailed());
        assertEquals("none", other.getString("name", "none"));

        SecurePreferences noCipher = new SecurePreferences((storage, name) -> new File(dir, "x.dat"), handle, "user");
        noCipher.init(null);
        assertTrue(noCipher.isFailed());
        assertFalse(noCipher.putInt("a", 1));
        assertEquals(5, noCipher.getInt("a", 5));
    }

    @Test
    public void aReadErrorDoesNotLoseTheStoredEntriesOnTheNextWrite() throws Exception {
        File dir = folder.newFolder();
        SecurePreferences prefs = open(dir);
        prefs.putString("name", "v");
        flush(prefs);

        // The first read fails (a directory stands in the file's place); the file is back for the
        // write, which must keep the stored entries.
        File file = new File(dir, "store-user.dat");
        File saved = new File(dir, "saved.dat");
        assertTrue(file.renameTo(saved) && file.mkdir());
        StorageBackend backend = new StorageBackend((storage, name) -> new File(file.getPath()) {
            @Override
            public boolean isFile() {
                return true;
            }
        }, "store", "user");
        assertNull(backend.read("k"));
        assertTrue(file.delete() && saved.renameTo(file));
        assertEquals(1L, backend.write("k", new byte[]{1}));
        assertEquals("v", open(dir).getString("name", null));
    }
}
