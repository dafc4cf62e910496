package common.cache;

/**
 * The same one-time flags as cache.flags.CacheFlags, under the name DialogUtils imports.
 */
public class CacheFlags extends cache.flags.CacheFlags {
}
