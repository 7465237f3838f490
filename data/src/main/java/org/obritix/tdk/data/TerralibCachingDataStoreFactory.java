package org.obritix.tdk.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.geotools.data.DataAccessFactory;
import org.geotools.data.DataStore;
import org.geotools.data.terralib.TerralibDataStoreFactory;
import org.geotools.data.terralib.connection.DBConnectionParamUtils;

/**
 * Extension of the TerralibDataStoreFactory with spatial object caching.
 * 
 */
public class TerralibCachingDataStoreFactory extends
  AbstractDataStoreFactoryDecorator {

  /**
   * Creates a new instance of this factory.
   */
  public TerralibCachingDataStoreFactory() {
    super(new TerralibDataStoreFactory());
  }

  /**
   * {@inheritDoc}
   */
  public DataStore createTargetDataStore(Map<String, Serializable> params)
    throws IOException {
    if (params == null) {
      throw new IllegalArgumentException("params can't be null");
    }

    // params must be a mutable map, because entries are added to and removed from the caller's own
    // instance.
    TerralibDataStoreFactory factory = new TerralibDataStoreFactory();

    // The wrapped Terralib factory expects dbtype set to terralib; it is taken out again so the
    // caller's map keeps only the caching keys.
    params.put(DBConnectionParamUtils.DBTYPE.key, "terralib");
    try {
      return factory.createDataStore(params);
    } finally {
      // just to be sure about params consistence, even when the store can't be opened
      params.remove(DBConnectionParamUtils.DBTYPE.key);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canProcess(Map<String, ?> params) {
    if (params == null) {
      throw new IllegalArgumentException("params should not be null.");
    }
    // A non-String value under this key makes the cast throw ClassCastException.
    String cachedDbType =
      (String) params.get(DBConnectionTerralibCachingUtils.CACHING_TE_TYPE.key);
    if ((cachedDbType != null)
      && (cachedDbType.equals(DBConnectionTerralibCachingUtils.TERRALIB_CACHED_DATABASE_TYPE))) {
      // Add dbtype = terralib so target factory can process the parameter
      // structure.
      ((Map<String, Object>) params).put(DBConnectionParamUtils.DBTYPE.key, "terralib");
      boolean canProcess = super.canProcess(params);
      // We removed the 'terralib' added here, in order to conserve the factory
      // consistence
      params.remove(DBConnectionParamUtils.DBTYPE.key);
      return canProcess;
    }
    // A missing or different caching type means this factory declines.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataAccessFactory.Param[] getParametersInfo() {
    DataAccessFactory.Param[] params = super.getParametersInfo();
    for (int i = 0; i < params.length; i++) {
      // Advertise cachingdbtype in place of dbtype, so callers build maps that canProcess accepts.
      if (DBConnectionParamUtils.DBTYPE.equals(params[i])) {
        params[i] = DBConnectionTerralibCachingUtils.CACHING_TE_TYPE;
      }
    }
    return params;
  }

}
