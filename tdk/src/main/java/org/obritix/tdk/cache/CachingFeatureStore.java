package org.obritix.tdk.cache;

import org.geotools.data.FeatureStore;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

/**
 * Specification for a feature store with caching features. This store will use
 * a {@link FeatureCacher} in order to avoid data request from the backend
 * source.
 * <p>
 * 
 * Provides a way to clear all internal cached data. This method is usefull when
 * one ensures that backend was modified without the knowledge of the cached
 * data.
 * 
 * @param <T>
 *            the FeatureType
 * @param <F>
 *            the Feature
 */
public interface CachingFeatureStore<T extends FeatureType, F extends Feature>
        extends FeatureStore<T, F>, CachingFeatureSource<T, F> {
}
