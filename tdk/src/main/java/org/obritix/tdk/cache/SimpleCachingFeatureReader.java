package org.obritix.tdk.cache;

import java.io.IOException;

import org.geotools.data.Query;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Simple implementation of a CachingFeatureReader.
 * <p>
 * Reads the features that the cacher holds for a query. The cache must already cover the query
 * when the reader is built.
 * </p>
 */
public class SimpleCachingFeatureReader implements
    CachingFeatureReader<SimpleFeatureType, SimpleFeature> {

  private FeatureCollection<SimpleFeatureType, SimpleFeature> _features;
  private FeatureIterator<SimpleFeature> _iterator;

  /**
   * Constructs a reader over the cached features that match the query.
   *
   * @param query  the query to answer
   * @param cacher the cacher that holds the cached features
   */
  public SimpleCachingFeatureReader(Query query,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cacher) {

    if (query == null) {
      throw new IllegalArgumentException("query can't be null");
    }
    if (cacher == null) {
      throw new IllegalArgumentException("cacher can't be null");
    }

    _features = cacher.get(query);
    _iterator = _features.features();
  }

  public SimpleFeatureType getFeatureType() {
    return _features.getSchema();
  }
  public SimpleFeature next() {
    return _iterator.next();
  }
  public boolean hasNext() throws IOException {
    return _iterator.hasNext();
  }
  public void close() throws IOException {
    _iterator.close();
  }
}
