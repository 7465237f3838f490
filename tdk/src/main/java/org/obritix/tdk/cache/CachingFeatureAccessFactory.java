package org.obritix.tdk.cache;

import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Query;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.FeatureType;
import org.obritix.tdk.cache.query.QueryAnalyzer;

/**
 * Specification for a feature access factory with caching features. Caching
 * access is provided by the factory, not by the implementation.
 */
public interface CachingFeatureAccessFactory<T extends FeatureType, F extends Feature> {
    
    /**
     * @return the cacher for the objects response
     */
    public FeatureCacher<T, F> createFeatureCacher(T featureType);

    /**
     * @return the feature source that caches returned data
     */
    public CachingFeatureSource<T, F> createFeatureSource(
            FeatureSource<T, F> featureSource, FeatureCacher<T, F> featureCacher);

    /**
     * @return the feature store that caches returned data
     */
    public CachingFeatureStore<T, F> createFeatureStore(
            FeatureStore<T, F> featureStore, FeatureCacher<T, F> featureCacher);

    /**
     * @return the query analyzer
     */
    public QueryAnalyzer createQueryAnalyzer(Query query);

    /**
     * @return the reader that returns the cached data
     */
    public CachingFeatureReader<T, F> createFeatureReader(Query query, FeatureCacher<T, F> cache);

    /**
     * @return the writer
     */
    public FeatureWriter<SimpleFeatureType, SimpleFeature> createFeatureWriter(
            FeatureWriter<SimpleFeatureType, SimpleFeature> featureWriter, FeatureCacher<SimpleFeatureType, SimpleFeature> cache);

}
