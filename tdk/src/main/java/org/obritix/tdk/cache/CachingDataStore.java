package org.obritix.tdk.cache;

import org.geotools.data.DataStore;

/**
 * Specification for a data store with caching features. Each type (feature
 * collection) can be cleared in order to reload its cache.
 */
public interface CachingDataStore extends DataStore {
    /**
     * Clears the target data store cache (if possible). The next feature
     * request should load all features from the persistent store.
     */
    public void clearCache();

    /**
     * Clears the target data store cache (if possible) for the given type. The
     * next feature request should load all features from the persistent store.
     *
     * @param typeName
     *            the type whose cache is cleared
     */
    public void clearCache(String typeName);

    /**
     * @return is the data store target
     */
    public DataStore getTargetDataStore();
}
