package org.obritix.tdk.cache;

import java.io.IOException;

import org.geotools.data.FeatureSource;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

/**
 * Specification for a feature source with caching features.
 * <p>
 * 
 * Provides methods to clear all cached values. These methods are usefull when
 * one ensures that backend was modified without the knowledge of the cached
 * data.
 * 
 * @param <T>
 *            the FeatureType
 * @param <F>
 *            the Feature
 */
public interface CachingFeatureSource<T extends FeatureType, F extends Feature>
        extends FeatureSource<T, F> {
    /**
     * Reloads all data from back end and updates the cache.
     * 
     * @throws IOException
     *             if an error occurs while reading from back end
     */
    public void reload() throws IOException;
    
    /**
     * Clears all cached information.
     */
    public void clear();
}
