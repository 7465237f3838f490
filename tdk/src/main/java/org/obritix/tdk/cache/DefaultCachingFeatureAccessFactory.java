/*
 * Creates the caching layer's simple-feature objects, each call returning a new instance. The
 * factory holds no fields, so a single instance can serve any number of stores.
 */
package org.obritix.tdk.cache;

import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Query;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.obritix.tdk.cache.query.DefaultQueryAnalyzer;
import org.obritix.tdk.cache.query.QueryAnalyzer;

/**
 * Default implementation of a CachingFeatureAccessFactory. Each method builds the matching simple
 * caching class of this package.
 */
public class DefaultCachingFeatureAccessFactory implements
    CachingFeatureAccessFactory<SimpleFeatureType, SimpleFeature> {

  public FeatureCacher<SimpleFeatureType, SimpleFeature> createFeatureCacher(
      SimpleFeatureType featureType) {
    // The cacher is given this factory as well as the feature type.
    return new BasicFeatureCacher(featureType, this);
  }

  public CachingFeatureSource<SimpleFeatureType, SimpleFeature> createFeatureSource(
      FeatureSource<SimpleFeatureType, SimpleFeature> featureSource,
      FeatureCacher<SimpleFeatureType, SimpleFeature> featureCacher) {
    return new SimpleCachingFeatureSource(featureSource, featureCacher);
  }

  public CachingFeatureStore<SimpleFeatureType, SimpleFeature> createFeatureStore(
      FeatureStore<SimpleFeatureType, SimpleFeature> featureStore,
      FeatureCacher<SimpleFeatureType, SimpleFeature> featureCacher) {
    return new SimpleCachingFeatureStore(featureStore, featureCacher);
  }

  public QueryAnalyzer createQueryAnalyzer(Query query) {
    return new DefaultQueryAnalyzer(query);
  }

  /**
   * The reader calls cache.get(query) in its constructor, so the cache is read when the reader is
   * built, not at the first next(). It throws IllegalArgumentException for a null query or cache.
   */
  public CachingFeatureReader<SimpleFeatureType, SimpleFeature> createFeatureReader(Query query,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cache) {
    return new SimpleCachingFeatureReader(query, cache);
  }

  public FeatureWriter<SimpleFeatureType, SimpleFeature> createFeatureWriter(
      FeatureWriter<SimpleFeatureType, SimpleFeature> featureWriter,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cache) {
    // Wraps the given writer together with the cacher.
    return new SimpleCachingFeatureWriter(featureWriter, cache);
  }
}
