/*
 * Encrypted key-value preferences that answer reads and writes from memory and save changes in
 * batches on the shared worker thread. init must run first: it checks or writes an encrypted
 * marker through the backend and sets ready and loaded, which every get and put waits for. Puts go
 * into memory and pendingWrites under lock. WriteTask later drains pendingWrites in insertion
 * order, encrypts each value with a key derived from its storage key, and hands the batch to the
 * backend. flush queues a callback under the null key that runs after the batch containing it.
 */
package app.secure;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

public final class SecurePreferences extends BasePreferences {

    /**
     * One timer, index 0, measures each WriteTask run.
     */
    static final TimingStats timings = new TimingStats(1);

    /**
     * Total entries handed to backends by all instances; it is read only for the average in the
     * verbose log line.
     */
    static int writeCount = 0;

    ValueCipher cipher;

    Object lock = new Object();

    StorageHandle storage;

    String prefsName;

    /**
     * ready means init has finished, successfully or not, while loaded means the marker check
     * passed; callers wait on this object's monitor until ready is set.
     */
    boolean ready = false;

    boolean closed = false;

    boolean loaded = false;

    HashMap<String, PendingWrite> memoryCache = new LinkedHashMap<>();

    /**
     * Queued writes keyed by preference key, kept in insertion order; a newer put replaces the
     * older entry for the same key, and the null key holds a flush callback.
     */
    HashMap<String, PendingWrite> pendingWrites = new LinkedHashMap<>();

    StorageBackend backend;

    WriteTask writer = new WriteTask();

    /**
     * Guards writer.scheduled, so a non-immediate request doesn't post a second run while one is
     * already pending.
     */
    Object writerLock = new Object();
    /**
     * Holds decoded values, and NULL_VALUE for removed keys; lock guards it together with
     * pendingWrites.
     */
    ValueCache memory = new ValueCache();

    public SecurePreferences(StorageFactory factory, StorageHandle storageAccessor, String prefName) {
        this.storage = storageAccessor;
        this.prefsName = prefName;
        this.backend = new StorageBackend(factory, storageAccessor.getName(), prefsName);
    }

    /**
     * Reports failure when init finished without passing the marker check, or once closed is set;
     * before init finishes it reports false.
     */
    public boolean isFailed() {
        if (ready && !loaded) {
            return true;
        }
        return closed;
    }

    void init(ValueCipher prefCipher) {
        // prepare runs under the storage object's own lock, before this object's lock is taken.
        synchronized (storage) {
            storage.prepare();
        }
        synchronized (this) {
            loaded = false;
            // Without a cipher the store is marked ready but never loaded, so gets return defaults
            // and puts return false.
            if (prefCipher == null) {
                ready = true;
                notifyAll();
                return;
            }
            try {
                this.cipher = prefCipher;
                byte[] encryptData;
                boolean mrf = false;
                // A new backend gets a fresh marker, and an existing one without a marker gets one
                // written; otherwise the stored marker is verified. Any failure returns with
                // loaded still false.
                if (!backend.exists()) {
                    mrf = backend.create() && writeMarker();
                } else {
                    String key = toStorageKey("t26a26ebfab9b4e5f9f39784402706fd6efdf7081");
                    if ((encryptData = backend.read(key)) == null) {
                        mrf = writeMarker();
                    } else {
                        mrf = verifyMarker(key, encryptData);
                    }
                }
                if (!mrf) {
                    return;
                }
                this.loaded = true;
                this.closed = false;
                return;
            } finally {
                // The finally block sets ready and wakes waiters even after a failure or an
                // exception, so awaitLoaded stops waiting once init has ended.
                this.ready = true;
                this.notifyAll();
            }
        }
    }

    // The stored marker decrypts to 1 only when the cipher matches the stored data.
    private boolean verifyMarker(String key, byte[] encryptData) {
        // The decryption key is derived from the storage key, the same way as for every stored
        // value.
        byte[] symmetryKey = this.cipher.decrypt(encryptData, this.deriveKey(key));
        if (symmetryKey == null) {
            return false;
        } else {
            int marker = ByteConversions.bytesToInt(symmetryKey);
            return marker == 1;
        }
    }

    private boolean writeMarker() {
        String key = toStorageKey("t26a26ebfab9b4e5f9f39784402706fd6efdf7081");
        byte[] raw = ByteConversions.intToBytes(1);
        byte[] encryptData = this.cipher.encrypt(raw, this.deriveKey(key));
        if (encryptData == null) {
            return false;
        } else {
            // Only a positive result from the backend counts as written.
            long code = this.backend.write(key, encryptData);
            return code > 0L;
        }
    }

    /**
     * Blocks until init has finished, waking at least once a second; an interrupt is printed and
     * the wait goes on. Returns whether the marker check passed.
     */
    private boolean awaitLoaded() {
        synchronized (this) {
            while (!this.ready) {
                try {
                    if (DebugFlags.verbose) {
                        Logger.info("wait storage 1000ms ...");
                    }
                    this.wait(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return this.loaded;
        }
    }

    String toStorageKey(String varID) {
        // The preference name is prefixed to the key before hashing, so the same key under two
        // preference names gives different hash input.
        return KeyHashing.hash(prefsName + varID);
    }

    private byte[] deriveKey(String storageName) {
        // Sixteen bytes derived from the storage key serve as the per-value cipher key.
        return KeyHashing.hashBytes(storageName, 16);
    }

    private void checkNotClosed() {
        if (storage.isClosed()) {
            throw new RuntimeException("SecurePreferences " + storage.getName() + " is closed.");
        }
        if (closed) {
            throw new RuntimeException(prefsName + " is closed.");
        }
    }

    @Override
    protected <T> boolean putValue(String key, T value, ValueEncoder<?> encoder) {
        // Returns false without queueing when init failed, and blocks while init is still running.
        if (!awaitLoaded()) {
            return false;
        }
        checkNotClosed();
        synchronized (lock) {
            Object oldValue = memory.get(key);
            // An equal cached value makes the put a no-op; removing a key twice also ends here,
            // since NULL_VALUE equals itself.
            if (oldValue != null && oldValue.equals(value)) {
                return true;
            }
            memory.put(key, value);
            PendingWrite pending = PendingWrite.obtain();
            pending.key = key;
            pending.value = value;
            pending.encoder = encoder;
            // A newer put for the same key replaces the queued entry, so only the latest value is
            // written.
            pendingWrites.put(key, pending);
        }
        // Without immediate, a run is posted only if none is pending, one second later.
        scheduleWrite(false);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getValue(String key, T defaultValue, ValueDecoder<?> decoder) {
        if (!awaitLoaded()) {
            return defaultValue;
        }
        checkNotClosed();
        synchronized (lock) {
            Object object = memory.get(key);
            // NULL_VALUE marks a removed key, so the default comes back without reading storage.
            if (object == NULL_VALUE) {
                return defaultValue;
            }
            if (object != null) {
                return (T) object;
            }
            // A queued write counts as the current value even when memory doesn't hold it.
            PendingWrite pending = pendingWrites.get(key);
            if (pending != null) {
                if (pending.value == NULL_VALUE) {
                    return defaultValue;
                }
                if (pending.value != null) {
                    return (T) pending.value;
                }
            }
        }
        String sKey = toStorageKey(key);
        // Storage is read and decrypted outside the lock; a null plaintext leaves storedValue
        // null, so the default is returned.
        byte[] cipherBytes = backend.read(sKey);
        byte[] plainBytes = cipher.decrypt(cipherBytes, deriveKey(sKey));
        Object storedValue = null;
        if (plainBytes != null) {
            storedValue = decoder.decode(plainBytes);
        }
        synchronized (lock) {
            // Memory and the queue are checked again, because a put or remove may have landed
            // during the read; those take precedence over the older stored value.
            Object oldValue = memory.get(key);
            if (oldValue == NULL_VALUE) {
                return defaultValue;
            }
            if (oldValue != null) {
                return (T) oldValue;
            }
            PendingWrite pending = pendingWrites.get(key);
            if (pending != null) {
                if (pending.value == NULL_VALUE) {
                    return defaultValue;
                }
                if (pending.value != null) {
                    return (T) pending.value;
                }
            }
            if (storedValue != null) {
                // The stored value is cached so that later gets skip storage.
                memory.put(key, storedValue);
                return (T) storedValue;
            }
        }
        return defaultValue;
    }

    public boolean scheduleWrite(boolean immediate) {
        return scheduleWrite(immediate, false);
    }

    /**
     * immediate posts a new run even if one is pending, with a 100 ms delay instead of 1000;
     * immediately posts at the front of the worker queue with no delay. Always returns true.
     */
    public boolean scheduleWrite(boolean immediate, boolean immediately) {
        synchronized (writerLock) {
            if (immediate || !this.writer.scheduled) {
                this.writer.scheduled = true;
                if (immediately) {
                    SecureExecutor.postFront(this.writer);
                } else {
                    SecureExecutor.postDelayed(this.writer, immediate ? 100 : 1000);
                }
            }
            return true;
        }
    }

    @Override
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        flushAsync(latch);
        try {
            // An interrupt ends the wait early and is ignored.
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    public void flushAsync(final CountDownLatch latch) {
        // Before a successful init there is nothing to write, so the latch is released at once.
        if (!ready || !loaded) {
            latch.countDown();
            return;
        }
        synchronized (lock) {
            // The entry under the null key carries the callbacks of pending flushes.
            Runnable previous = null;
            if (pendingWrites.containsKey(null)) {
                PendingWrite entry = pendingWrites.remove(null);
                // An earlier flush's callback is chained into the new one, so one run releases
                // every waiting latch, the earliest first.
                previous = (Runnable) entry.value;
                entry.recycle();
            }
            final Runnable wrapped = previous;
            Runnable delegate = new Runnable() {
                @Override
                public void run() {
                    if (wrapped != null) {
                        wrapped.run();
                    }
                    latch.countDown();
                }
            };
            PendingWrite entry = PendingWrite.obtain();
            entry.key = null;
            entry.value = delegate;
            entry.encoder = null;
            pendingWrites.put(null, entry);
        }
        // Posted at the front of the worker queue, so the flush doesn't wait out a delay.
        scheduleWrite(true, true);
    }

    class WriteTask implements Runnable {

        /**
         * Cleared at the start of each run, before writing, so puts that arrive during the write
         * post another run.
         */
        volatile boolean scheduled = false;

        /**
         * Reused between runs; one run writes at most 200 entries and leaves the rest queued.
         */
        volatile PendingWrite[] batch = new PendingWrite[200];

        public void run() {
            int count = 0;
            try {
                timings.start(0);
                synchronized (writerLock) {
                    scheduled = false;
                }
                // Nothing is written until init has passed the marker check.
                if (ready && loaded) {
                    count = writeBatch();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                scheduled = false;
                long timeCost = timings.stop(0);
                // Logs only in verbose mode and only when something was written; the times come
                // from timer 0 of the shared stats.
                if (DebugFlags.verbose && writeCount > 0 && count > 0) {
                    Logger.info("write " + SecurePreferences.this.prefsName + ":" + count
                            + " items in " + timeCost + "ms, avg=" + (timeCost / count)
                            + "ms, totalAvg=" + (timings.getTotalTime(0) / writeCount)
                            + "ms, totalCount=" + writeCount);
                }
            }
        }

        @SuppressWarnings("unchecked")
        public <T> int writeBatch() {
            int pendings = 0;
            boolean hasMore = false;
            Runnable tailTask = null;
            synchronized (lock) {
                if (pendingWrites.isEmpty()) {
                    return 0;
                }
                // Entries left over from the previous run are cleared first.
                for (int i = 0; i < batch.length; i++) {
                    batch[i] = null;
                }
                self:
                for (PendingWrite entry : pendingWrites.values()) {
                    // The flush callback entry is set aside rather than written; other entries
                    // fill the batch until it holds 200.
                    if (entry.key == null && entry.encoder == null && (entry.value instanceof Runnable)) {
                        tailTask = (Runnable) entry.value;
                        continue self;
                    }
                    if (pendings >= batch.length) {
                        break self;
                    }
                    batch[pendings] = entry;
                    pendings++;
                }
                if (tailTask != null) {
                    pendingWrites.remove(null);
                }
                for (int i = 0; i < pendings; i++) {
                    PendingWrite entry = batch[i];
                    if (entry == null) {
                        continue;
                    }
                    // Taken entries leave the queue now, under lock, so puts made during
                    // encryption create new entries instead of changing these.
                    pendingWrites.remove(entry.key);
                }
                hasMore = !pendingWrites.isEmpty();
            }
            try {
                for (int i = 0; i < pendings; i++) {
                    PendingWrite entry = batch[i];
                    if (entry == null) {
                        continue;
                    }
                    // Each value is encoded and encrypted with a key derived from its own storage
                    // key; removed keys get a null encrypted value.
                    entry.storageKey = toStorageKey(entry.key);
                    if (entry.value != NULL_VALUE) {
                        byte[] plainData = ((ValueEncoder<T>) entry.encoder).encode((T) entry.value);
                        entry.encryptedValue = cipher.encrypt(plainData, deriveKey(entry.storageKey));
                    } else {
                        entry.encryptedValue = null;
                    }
                }
                writeCount += pendings;
                backend.writeBatch(batch, pendings);
            } catch (Throwable e) {
                // Entries not replaced by a newer put go back into the queue for a later run.
                synchronized (lock) {
                    for (int i = 0; i < pendings; i++) {
                        if (batch[i] != null && !pendingWrites.containsKey(batch[i].key)) {
                            pendingWrites.put(batch[i].key, batch[i]);
                        }
                    }
                }
                // The error goes up to run, which prints it, and the reschedule below is skipped.
                throw e;
            } finally {
                // Runs after the batch is handed to the backend, or after it fails, so flush
                // always returns. Its exceptions are ignored.
                if (tailTask != null) {
                    try {
                        tailTask.run();
                    } catch (Throwable e) {
                    }
                }
            }
            // reschedule later
            if (hasMore) {
                // Entries beyond the first 200, including a flush entry the full batch never
                // reached, get a run 100 ms later.
                scheduleWrite(true);
            }
            return pendings;
        }
    }
}
