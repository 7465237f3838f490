/*
 * Wraps a FeatureStore as a caching store for simple features. addFeatures, removeFeatures and
 * modifyFeatures find the features to cache, drop or change with a query on this schema's type
 * name. The three String and single-Name modifyFeatures overloads all end in the Name[] form.
 * Transaction calls go only to the wrapped store; the cacher is not told of them.
 */
package org.obritix.tdk.cache;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureStore;
import org.geotools.data.Query;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.NameImpl;
import org.geotools.util.factory.GeoTools;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.FeatureId;

/**
 * Simple implementation of a CachingFeatureStore.
 * <p>
 * Every write goes to the wrapped FeatureStore first and is then mirrored in the cacher, so the
 * next cached read shows it.
 * </p>
 */
public class SimpleCachingFeatureStore extends SimpleCachingFeatureSource implements
    CachingFeatureStore<SimpleFeatureType, SimpleFeature>, SimpleFeatureStore {

  /**
   * Refers to the same object given to the superclass, kept here with its FeatureStore type for
   * the write calls.
   */
  private FeatureStore<SimpleFeatureType, SimpleFeature> _wrapped;
  private FeatureCacher<SimpleFeatureType, SimpleFeature> _cacher;
  private FilterFactory2 _filterFactory =
      CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());

  /**
   * Constructs an instance of SimpleCachingFeatureStore with the specified
   * delegate and caching behavior.
   *
   * @param original the wrapped FeatureStore
   * @param cacher   the cacher that contains the cached features
   */
  public SimpleCachingFeatureStore(FeatureStore<SimpleFeatureType, SimpleFeature> original,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cacher) {
    super(original, cacher);
    _wrapped = original;
    _cacher = cacher;
  }

  public List<FeatureId> addFeatures(
      FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection) throws IOException {
    // If the wrapped store throws, nothing is cached and the exception reaches the caller.
    List<FeatureId> ids = _wrapped.addFeatures(featureCollection);
    // The features are cached as the wrapped store keeps them, under the ids it returned.
    Query query = new Query(getSchema().getTypeName(),
        _filterFactory.id(new HashSet<FeatureId>(ids)));
    // The added features are read back from the wrapped store by id, so the cache holds their
    // stored form rather than the caller's input.
    _cacher.add(_wrapped.getFeatures(query), query);
    return ids;
  }

  public void removeFeatures(Filter filter) throws IOException {
    // The wrapped store is changed first; if that throws, the cached features stay. The features
    // to drop are found by running the same filter against the cache.
    _wrapped.removeFeatures(filter);
    FeatureIterator<SimpleFeature> iterator = cachedFeatures(filter);
    try {
      while (iterator.hasNext()) {
        _cacher.remove(iterator.next());
      }
    } finally {
      iterator.close();
    }
  }

  public void modifyFeatures(Name[] attributeNames, Object[] attributeValues, Filter filter)
      throws IOException {
    _wrapped.modifyFeatures(attributeNames, attributeValues, filter);
    // Each cached feature matching the filter is changed in place, pairing attributeNames[i] with
    // attributeValues[i], and is then passed to the cacher's update.
    FeatureIterator<SimpleFeature> iterator = cachedFeatures(filter);
    try {
      while (iterator.hasNext()) {
        SimpleFeature feature = iterator.next();
        for (int i = 0; i < attributeNames.length; i++) {
          feature.setAttribute(attributeNames[i], attributeValues[i]);
        }
        _cacher.update(feature);
      }
    } finally {
      iterator.close();
    }
  }

  public void modifyFeatures(Name attributeName, Object attributeValue, Filter filter)
      throws IOException {
    // Wraps the single name and value in one-element arrays and passes them to the array overload.
    modifyFeatures(new Name[] {attributeName}, new Object[] {attributeValue}, filter);
  }

  public void modifyFeatures(String[] attributeNames, Object[] attributeValues, Filter filter)
      throws IOException {
    Name[] names = new Name[attributeNames.length];
    for (int i = 0; i < attributeNames.length; i++) {
      // Each NameImpl is built from the bare string, with no namespace.
      names[i] = new NameImpl(attributeNames[i]);
    }
    modifyFeatures(names, attributeValues, filter);
  }

  public void modifyFeatures(String attributeName, Object attributeValue, Filter filter)
      throws IOException {
    // Wraps the single name and value in one-element arrays and passes them to the String[]
    // overload.
    modifyFeatures(new String[] {attributeName}, new Object[] {attributeValue}, filter);
  }

  public void setFeatures(FeatureReader<SimpleFeatureType, SimpleFeature> reader)
      throws IOException {
    _wrapped.setFeatures(reader);
    // Every feature was replaced, so the cache refills on the next read.
    _cacher.clear();
  }

  public void setTransaction(Transaction transaction) {
    _wrapped.setTransaction(transaction);
  }

  public Transaction getTransaction() {
    return _wrapped.getTransaction();
  }

  /**
   * The Query names this store's type and uses the caller's filter. Callers must close the
   * returned iterator, which both callers do in finally.
   */
  private FeatureIterator<SimpleFeature> cachedFeatures(Filter filter) {
    return _cacher.get(new Query(getSchema().getTypeName(), filter)).features();
  }
}
