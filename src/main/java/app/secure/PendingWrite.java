/*
 * Holds one queued write: key, value, its encoder, hashed storage key and cipher text. Instances
 * are reused through a stack of at most 50 entries, guarded by a lock on the pool array.
 */
package app.secure;

/**
 * A value queued for writing, recycled through a small pool.
 */
public class PendingWrite {
    private static final int POOL_SIZE = 50;
    private static final PendingWrite[] pool = new PendingWrite[POOL_SIZE];
    private static int pooled = 0;

    public String key;
    public Object value;
    public BasePreferences.ValueEncoder<?> encoder;
    public String storageKey;
    public byte[] encryptedValue;

    public static PendingWrite obtain() {
        synchronized (pool) {
            if (pooled > 0) {
                PendingWrite entry = pool[--pooled];
                // Clearing the slot keeps the pool from holding a second reference to an entry
                // that is now in use.
                pool[pooled] = null;
                return entry;
            }
        }
        return new PendingWrite();
    }

    public void recycle() {
        // Fields are cleared before pooling, so a reused entry carries no earlier value or cipher
        // text. Once 50 entries are pooled, further ones are left to the garbage collector.
        key = null;
        value = null;
        encoder = null;
        storageKey = null;
        encryptedValue = null;
        synchronized (pool) {
            if (pooled < POOL_SIZE) {
                pool[pooled++] = this;
            }
        }
    }
}
