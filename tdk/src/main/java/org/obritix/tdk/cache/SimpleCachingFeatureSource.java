package org.obritix.tdk.cache;

import java.awt.RenderingHints;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.geotools.data.DataAccess;
import org.geotools.data.DataSourceException;
import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureListener;
import org.geotools.data.FeatureSource;
import org.geotools.data.Query;
import org.geotools.data.QueryCapabilities;
import org.geotools.data.ResourceInfo;
import org.geotools.util.factory.Hints;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;
import org.obritix.tdk.cache.query.DefaultQueryAnalyzer;
import org.obritix.tdk.cache.query.QueryAnalyzer;

/**
 * Simple implementation of a CachingFeatureSource.
 * <p>
 * Basic implementation of a FeatureSource with a feature cache. This class can
 * be used to improve performance in some specific cases. It can be remarkably
 * better when the queries don't span all data in the feature, and the amount
 * of queried data is reasonable. Also, if the internal cache can be used, the
 * queries to the real data store can be reduced substantially.
 * </p>
 * <p>
 * Note that these caching layers should be used only when the wrapped feature
 * source doesn't have a similar behavior.
 * </p>
 */
public class SimpleCachingFeatureSource implements
    CachingFeatureSource<SimpleFeatureType, SimpleFeature>, SimpleFeatureSource {

  private static Logger _logger = Logger.getLogger(SimpleCachingFeatureSource.class);
  private FeatureSource<SimpleFeatureType, SimpleFeature> _wrapped;
  private ReferencedEnvelope _wrappedFeatureSourceBounds;
  private FeatureCacher<SimpleFeatureType, SimpleFeature> _cacher;

  /**
   * Constructs an instance of SimpleCachingFeatureSource with the specified
   * delegate and caching behavior.
   *
   * @param original the wrapped FeatureSource
   * @param cacher   the cacher that contains the cached features
   */
  public SimpleCachingFeatureSource(
      FeatureSource<SimpleFeatureType, SimpleFeature> original,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cacher) {

    if (original == null) {
      throw new IllegalArgumentException("original can't be null");
    }
    if (cacher == null) {
      throw new IllegalArgumentException("cacher can't be null");
    }

    _wrapped = original;
    _cacher = cacher;
  }

  public void addFeatureListener(FeatureListener listener) {
    _wrapped.addFeatureListener(listener);
  }
  public void removeFeatureListener(FeatureListener listener) {
    _wrapped.removeFeatureListener(listener);
  }
  public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
    return _wrapped.getDataStore();
  }
  public ReferencedEnvelope getBounds() throws IOException {
    // FIXME cache this?
    return _wrapped.getBounds();
  }
  public ReferencedEnvelope getBounds(Query query) throws IOException {
    // FIXME cache this?
    return _wrapped.getBounds(query);
  }
  public int getCount(Query query) throws IOException {
    // FIXME cache this?
    return _wrapped.getCount(query);
  }
  public SimpleFeatureType getSchema() {
    return _wrapped.getSchema();
  }

  public SimpleFeatureCollection getFeatures()
      throws IOException {

    return getFeatures(Filter.INCLUDE);
  }

  public SimpleFeatureCollection getFeatures(
      Filter filter) throws IOException {

    // The query is named after the wrapped schema so it always passes the type name check in
    // getFeatures(Query).
    return getFeatures(new Query(_wrapped.getSchema().getName().getLocalPart(),
        filter));
  }

  public SimpleFeatureCollection getFeatures(Query query)
      throws IOException {

    QueryAnalyzer queryAnalyzer = new DefaultQueryAnalyzer(_cacher.getCachedQuery());

    // A null type name is accepted. A different name is rejected before anything is loaded into
    // the cache.
    if (query.getTypeName() != null &&
        !_wrapped.getSchema().getTypeName().equals(query.getTypeName())) {
      throw new DataSourceException("Typename mismatch, query asks for '" +
          query.getTypeName() + " but this feature source provides '" +
          _wrapped.getSchema().getTypeName() + "'");
    }
    // A null type name is accepted: the query is named after the wrapped schema, as in
    // getFeatures(Filter).
    if (query.getTypeName() == null) {
      query = new Query(_wrapped.getSchema().getName().getLocalPart(), query.getFilter(),
          query.getPropertyNames());
    }

    // Only queries not contained in the cached query reach the wrapped source. Covered ones are
    // answered from memory.
    if (!queryAnalyzer.isSubQuery(query)) {
      fillCacher(query);
    }

    // Results always come from the cacher, even right after a fill.
    return DataUtilities.simple(_cacher.get(query));
  }

  public ResourceInfo getInfo() {
    return _wrapped.getInfo();
  }

  public Name getName() {
    return _wrapped.getName();
  }

  public QueryCapabilities getQueryCapabilities() {
    return _wrapped.getQueryCapabilities();
  }

  public Set<RenderingHints.Key> getSupportedHints() {
    // A copy is made so the removal below does not alter the wrapped source's own hint set.
    Set<RenderingHints.Key> cachingFeatureSourceHints =
        new HashSet<RenderingHints.Key>(_wrapped.getSupportedHints());
    // this feature source must not be used with the FEATURE_DETACHED hint set
    cachingFeatureSourceHints.remove(Hints.FEATURE_DETACHED);
    return cachingFeatureSourceHints;
  }

  /**
   * {@inheritDoc}
   */
  public void clear() {
    _cacher.clear();
  }

  /**
   * {@inheritDoc}
   */
  public void reload() throws IOException {
    // Read before clear so the same type can be fetched again afterwards.
    Query cachedQuery = _cacher.getCachedQuery();
    _cacher.clear();
    // fillCacher uses only the type name, so a reload always refetches every feature of the type.
    fillCacher(cachedQuery);
  }

  private void fillCacher(Query query) throws IOException {

    // ask for all features from FeatureSource (feature cacher needs all
    // features to be able to verify on the next cacher.get() call whether the
    // query is fully contained in the cached features)
    Query includeAllQuery = new Query(query.getTypeName(), Filter.INCLUDE);
    _cacher.add(_wrapped.getFeatures(includeAllQuery), includeAllQuery);
  }
}
