/*
 * Decorates another DataStoreFactorySpi with caching by adding a required "cache type" parameter.
 * createDataStore reads the caching type from the params, has the subclass build the target store
 * through createTargetDataStore, and wraps that store in a SimpleCachingDataStore. canProcess
 * needs a caching type it can resolve and then defers to the target. Names, parameter info,
 * availability and hints all come from the target, with the cache parameter and a name suffix
 * added.
 */
package org.obritix.tdk.data;

import java.awt.RenderingHints;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.geotools.data.DataAccessFactory;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.obritix.tdk.cache.SimpleCachingDataStore;

public abstract class AbstractDataStoreFactoryDecorator implements
  DataStoreFactorySpi {

  /**
   * GeoTools Param arguments: key, value class, description, required flag and a sample value of
   * SIMPLECACHING.
   */
  public static final DataAccessFactory.Param CACHE_TYPE = new DataAccessFactory.Param("cache type",
    CachingType.class, "cache type", true, CachingType.SIMPLECACHING);

  protected static final String CACHED_SUFIX = " - cached";

  protected DataStoreFactorySpi _target;

  public AbstractDataStoreFactoryDecorator(DataStoreFactorySpi target) {
    if (target == null) {
      throw new IllegalArgumentException("target can't be null");
    }
    this._target = target;
  }

  /**
   * Creates the decorated {@link DataStore}
   * 
   * @param params
   * @return the target datastore
   * @throws IOException
   */
  public abstract DataStore createTargetDataStore(
    Map<String, Serializable> params) throws IOException;

  @Override
  public DataStore createDataStore(Map<String, ?> params)
    throws IOException {
    if (params == null) {
      throw new IllegalArgumentException("params should not be null.");
    }
    // A missing value gives null here, but a String that matches no caching type throws
    // IllegalArgumentException from CachingType.getCachingType. That also applies in canProcess.
    CachingType cacheType = getCachingType(params);
    if (cacheType == null) {
      throw new IllegalArgumentException(
        "Could not find the caching type parameter for createDataStore.");
    }
    switch (cacheType) {
      case SIMPLECACHING:
        // The map is passed on through an unchecked cast, cache type entry included.
        return new SimpleCachingDataStore(createTargetDataStore((Map<String, Serializable>) params));
      // This branch is reached only by CachingType constants other than SIMPLECACHING.
      default:
        throw new UnsupportedOperationException(
          "Your library version does not have suport for "
            + cacheType);
    }
  }

  public DataStore createNewDataStore(Map<String, ?> params)
    throws IOException {

    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canProcess(Map<String, ?> params) {
    if (params == null) {
      throw new IllegalArgumentException("params should not be null.");
    }
    CachingType cachingType = getCachingType(params);
    if (cachingType == null) {
      return false;
    }
    // The target sees the whole map, including the "cache type" entry.
    return this._target.canProcess(params);
  }

  private CachingType getCachingType(Map<String, ?> params) {
    // A String must equal a type's display text, so "Simple Caching" resolves while
    // "SIMPLECACHING" throws. Any value that is neither a String nor a CachingType gives null.
    Object paramValue = params.get(CACHE_TYPE.key);
    CachingType cachingType = null;
    if (paramValue instanceof String) {
      cachingType = CachingType.getCachingType((String) paramValue);
    } else {
      if (paramValue instanceof CachingType) {
        cachingType = (CachingType) paramValue;
      }
    }

    return cachingType;
  }

  @Override
  public String getDescription() {
    return this._target.getDescription() + CACHED_SUFIX;
  }

  @Override
  public String getDisplayName() {
    return this._target.getDisplayName() + CACHED_SUFIX;
  }

  @Override
  public DataAccessFactory.Param[] getParametersInfo() {
    DataAccessFactory.Param[] targetParams = this._target.getParametersInfo();
    // The copy is one slot longer, so a target with 3 params yields 4, with CACHE_TYPE at index 3.
    DataAccessFactory.Param[] params = new DataAccessFactory.Param[targetParams.length + 1];
    System.arraycopy(targetParams, 0, params, 0, targetParams.length);
    params[params.length - 1] = CACHE_TYPE;
    return params;
  }

  @Override
  public boolean isAvailable() {

    return this._target.isAvailable();
  }

  @Override
  public Map<RenderingHints.Key, ?> getImplementationHints() {

    return this._target.getImplementationHints();
  }

}
