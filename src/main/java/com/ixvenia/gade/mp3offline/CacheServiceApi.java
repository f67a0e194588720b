package com.ixvenia.gade.mp3offline;

/**
 * The type the screens keep a cache-service reference under. AudioCacheService implements it;
 * nothing is called through it.
 */
public interface CacheServiceApi {
}
