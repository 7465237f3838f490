package org.obritix.tdk.cache;

import org.geotools.data.FeatureReader;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

/**
 * Specification for a feature reader that wraps another reader and pre-fills
 * the cache.
 * 
 * @param <T>
 *            the FeatureType
 * @param <F>
 *            the Feature
 */
public interface CachingFeatureReader<T extends FeatureType, F extends Feature> extends FeatureReader<T, F> {
}
