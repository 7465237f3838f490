package org.obritix.tdk.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.LockingManager;
import org.geotools.data.Query;
import org.geotools.data.ServiceInfo;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.SchemaException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;
import org.obritix.tdk.cache.query.DefaultQueryAnalyzer;
import org.obritix.tdk.cache.query.QueryAnalyzer;

/**
 * Basic implementation of a CachingDataStore.
 * <p>
 * Basic implementation of a data store with a feature cache. This class can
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
public class SimpleCachingDataStore implements CachingDataStore {

  private static Logger _logger = Logger.getLogger(SimpleCachingDataStore.class);
  DataStore _wrapped;
  /**
   * One cacher per type name, kept until clearCache, updateSchema, removeSchema or dispose drops
   * it. Each access path calls buildFeatureCacher first, so the lookup that follows finds it.
   */
  private Map<String, FeatureCacher<SimpleFeatureType, SimpleFeature>> _featureCachers =
      new HashMap<String, FeatureCacher<SimpleFeatureType, SimpleFeature>>();
  CachingFeatureAccessFactory<SimpleFeatureType, SimpleFeature> _cachingFeatureAccessFactory =
      new DefaultCachingFeatureAccessFactory();

  /**
   * Constructs an instance of SimpleCachingDataStore with the specified delegate
   * and the default access factory.
   *
   * @param original the wrapped data store
   */
  public SimpleCachingDataStore(DataStore original) {
    if (original == null) {
      throw new IllegalArgumentException("original can't be null");
    }

    _wrapped = original;
  }

  /**
   * {@inheritDoc}
   */
  public void setCachingFeatureAccessFactory(
      CachingFeatureAccessFactory<SimpleFeatureType, SimpleFeature> cachingFeatureAccessFactory) {
    // Only cachers, readers, writers and sources created after this call use the new factory.
    // Cachers already in the map keep whatever the previous factory built.
    _cachingFeatureAccessFactory = cachingFeatureAccessFactory;
  }

  /**
   * {@inheritDoc}
   */
  public FeatureReader<SimpleFeatureType, SimpleFeature> getFeatureReader(Query query,
      Transaction transaction) throws IOException {
    String typeName = query.getTypeName();
    // Must run before the lookup below, otherwise get returns null for a type not seen yet.
    buildFeatureCacher(typeName);

    FeatureCacher<SimpleFeatureType, SimpleFeature> cacher =
        _featureCachers.get(typeName);

    QueryAnalyzer queryAnalyzer = new DefaultQueryAnalyzer(cacher.getCachedQuery());

    // When the query is not covered by what is cached, the whole type is loaded with
    // Filter.INCLUDE rather than just this query. The cached query then spans every feature, so
    // later queries on the type are subqueries and are served from the cache.
    if (!queryAnalyzer.isSubQuery(query)) {
      FeatureSource<SimpleFeatureType, SimpleFeature> source =
          _wrapped.getFeatureSource(typeName);
      Query includeAllQuery = new Query(query.getTypeName(), Filter.INCLUDE);
      cacher.add(source.getFeatures(includeAllQuery), includeAllQuery);
    }
    return _cachingFeatureAccessFactory.createFeatureReader(query, cacher);
  }

  /**
   * {@inheritDoc}
   */
  public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName,
      Transaction transaction) throws IOException {

    // The cacher must exist before buildCachingFeatureWriter looks it up by name.
    buildFeatureCacher(typeName);

    return buildCachingFeatureWriter(typeName,
        _wrapped.getFeatureWriter(typeName, transaction));
  }

  /**
   * {@inheritDoc}
   */
  public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName,
      Filter filter, Transaction transaction) throws IOException {

    buildFeatureCacher(typeName);

    return buildCachingFeatureWriter(typeName,
        _wrapped.getFeatureWriter(typeName, filter, transaction));
  }

  /**
   * {@inheritDoc}
   */
  public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName,
      Transaction transaction) throws IOException {

    buildFeatureCacher(typeName);

    return buildCachingFeatureWriter(typeName,
        _wrapped.getFeatureWriterAppend(typeName, transaction));
  }

  /**
   * Precondition: buildFeatureCacher has already run for typeName, so the lookup finds a cacher.
   */
  private FeatureWriter<SimpleFeatureType, SimpleFeature> buildCachingFeatureWriter(
      String typeName, FeatureWriter<SimpleFeatureType, SimpleFeature> wrappedWriter)
      throws IOException {

    FeatureCacher<SimpleFeatureType, SimpleFeature> cacher =
        _featureCachers.get(typeName);

    return _cachingFeatureAccessFactory.createFeatureWriter(wrappedWriter, cacher);
  }

  /**
   * {@inheritDoc}
   */
  public LockingManager getLockingManager() {
    return _wrapped.getLockingManager();
  }

  /**
   * {@inheritDoc}
   */
  public SimpleFeatureType getSchema(String typeName) throws IOException {
    return _wrapped.getSchema(typeName);
  }

  /**
   * {@inheritDoc}
   */
  public String[] getTypeNames() throws IOException {
    return _wrapped.getTypeNames();
  }

  /**
   * {@inheritDoc}
   */
  public FeatureSource<SimpleFeatureType, SimpleFeature> getView(Query query)
      throws IOException, SchemaException {

    return DataUtilities.createView(_wrapped, query);
  }

  /**
   * {@inheritDoc}
   */
  public void updateSchema(String typeName, SimpleFeatureType featureType)
      throws IOException {

    // The wrapped schema is updated first, then the cacher is dropped. The next access rebuilds it
    // from the new schema returned by getSchema.
    _wrapped.updateSchema(typeName, featureType);
    clearCache(typeName);
  }

  /**
   * {@inheritDoc}
   */
  public void removeSchema(String typeName) throws IOException {
    _wrapped.removeSchema(typeName);
    clearCache(typeName);
  }

  /**
   * {@inheritDoc}
   */
  public void removeSchema(Name typeName) throws IOException {
    _wrapped.removeSchema(typeName);
    clearCache(typeName.getLocalPart());
  }

  /**
   * {@inheritDoc}
   */
  public void createSchema(SimpleFeatureType featureType) throws IOException {
    _wrapped.createSchema(featureType);
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    // Every cacher is discarded after the wrapped store is disposed, so no cached features outlive
    // it.
    _wrapped.dispose();
    clearCache();
  }

  /**
   * {@inheritDoc}
   */
  public ServiceInfo getInfo() {
    return _wrapped.getInfo();
  }

  /**
   * {@inheritDoc}
   */
  public List<Name> getNames() throws IOException {
    return _wrapped.getNames();
  }

  /**
   * {@inheritDoc}
   */
  public SimpleFeatureType getSchema(Name name) throws IOException {
    return _wrapped.getSchema(name);
  }

  /**
   * {@inheritDoc}
   */
  public void updateSchema(Name typeName, SimpleFeatureType featureType)
      throws IOException {

    _wrapped.updateSchema(typeName, featureType);
    // Cachers are keyed by local part only, matching the String-based methods.
    clearCache(typeName.getLocalPart());
  }

  /**
   * {@inheritDoc}
   */
  public DataStore getTargetDataStore() {
    return _wrapped;
  }

  /**
   * {@inheritDoc}
   */
  public SimpleFeatureSource getFeatureSource(String typeName)
      throws IOException {

    buildFeatureCacher(typeName);

    FeatureCacher<SimpleFeatureType, SimpleFeature> cacher =
        _featureCachers.get(typeName);

    FeatureSource<SimpleFeatureType, SimpleFeature> featureSource =
        _wrapped.getFeatureSource(typeName);

    CachingFeatureSource<SimpleFeatureType, SimpleFeature> source = null;
    // A writable source is wrapped as a caching FeatureStore so it stays writable. Read-only
    // sources get a plain caching source.
    if (featureSource instanceof FeatureStore) {
      FeatureStore<SimpleFeatureType, SimpleFeature> store =
          (FeatureStore<SimpleFeatureType, SimpleFeature>) featureSource;
      source = _cachingFeatureAccessFactory.createFeatureStore(store, cacher);
    } else {
      source = _cachingFeatureAccessFactory.createFeatureSource(featureSource, cacher);
    }
    return (SimpleFeatureSource) source;
  }

  public SimpleFeatureSource getFeatureSource(Name typeName)
      throws IOException {

    // The namespace is ignored, so two names with the same local part share one cacher.
    return getFeatureSource(typeName.getLocalPart());
  }

  /**
   * {@inheritDoc}
   */
  public void clearCache() {
    _featureCachers.clear();
  }

  /**
   * {@inheritDoc}
   */
  public void clearCache(String typename) {
    // Type names with no cacher are ignored.
    if (_featureCachers.containsKey(typename)) {
      _featureCachers.remove(typename);
    }
  }

  /**
   * Lazily creates one cacher per type name, built from the wrapped store's schema. If the schema
   * lookup throws, the IOException propagates and nothing is stored.
   */
  private void buildFeatureCacher(String typeName) throws IOException {

    if (!_featureCachers.containsKey(typeName)) {
      _logger.debug("Type '" + typeName + "' not cached, creating new cacher.");

      FeatureCacher<SimpleFeatureType, SimpleFeature> cacher =
          _cachingFeatureAccessFactory.createFeatureCacher(getSchema(typeName));
      _featureCachers.put(typeName, cacher);
    }
  }
}
