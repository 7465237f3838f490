package org.obritix.tdk.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.geotools.data.DataAccessFactory;
import org.geotools.data.terralib.connection.DBConnectionParamUtils;

/**
 * Utility class for application using the cached datastore.
 *
 */
public class DBConnectionTerralibCachingUtils {
  /** Terralib cached datastore type */
  public static final String TERRALIB_CACHED_DATABASE_TYPE = "terralib-cached";

  /** Parameter identifying the cached terralib datastore type */
  public static final DataAccessFactory.Param CACHING_TE_TYPE =
    new DataAccessFactory.Param("cachingdbtype", String.class,
      "must be 'terralib-caching'", true, TERRALIB_CACHED_DATABASE_TYPE);

  /**
   * Creates a map containing parameters for a default connection with an Access
   * database.
   * 
   * @param cachingType cache type
   * @param path DBPATH (location or path to database)
   * @return Map containing default connection parameters
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Map<String, Serializable> createAccessParametersMap(
    CachingType cachingType, String path) {
    // Every map built here carries the cachingdbtype entry, which is what
    // TerralibCachingDataStoreFactory.canProcess looks for.
    Map<String, Serializable> parameterMap = new HashMap<String, Serializable>();
    // For Access the map holds only driver and path; no host, port or credentials are set.
    parameterMap.put(DBConnectionParamUtils.DBDRIVER.key, "Access");
    // The raw Map cast on the next entry lets the CachingType value in, since the map's values are
    // typed Serializable.
    parameterMap.put(DBConnectionParamUtils.DBPATH.key, path);
    ((Map) parameterMap).put(AbstractDataStoreFactoryDecorator.CACHE_TYPE.key,
      cachingType);
    // Without this entry canProcess returns false and the caching factory rejects the map.
    parameterMap.put(CACHING_TE_TYPE.key, TERRALIB_CACHED_DATABASE_TYPE);
    return parameterMap;
  }

  /**
   * Creates a map containing parameters for a default connection with a
   * database.
   * 
   * @param cachingType cache type
   * @param dataBaseDriver driver of the database type
   * @param host database host
   * @param portNumber database port number
   * @param dataBaseName database name
   * @param userName database instance user
   * @param password of the user accessing the database instance
   * @return Map containing default connection parameters
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Map<String, Serializable> createParametersMap(
    CachingType cachingType, String dataBaseDriver, String host,
    Integer portNumber, String dataBaseName, String userName, String password) {
    Map<String, Serializable> parameterMap = new HashMap<String, Serializable>();
    parameterMap.put(DBConnectionParamUtils.DBDRIVER.key, dataBaseDriver);
    parameterMap.put(DBConnectionParamUtils.HOST.key, host);
    parameterMap.put(DBConnectionParamUtils.DBNAME.key, dataBaseName);
    // Null arguments are stored as null values; HashMap accepts them, so nothing is checked here.
    parameterMap.put(DBConnectionParamUtils.PORT.key, portNumber);
    parameterMap.put(DBConnectionParamUtils.USER.key, userName);
    parameterMap.put(DBConnectionParamUtils.PASSWD.key, password);
    ((Map) parameterMap).put(AbstractDataStoreFactoryDecorator.CACHE_TYPE.key,
      cachingType);
    parameterMap.put(CACHING_TE_TYPE.key, TERRALIB_CACHED_DATABASE_TYPE);
    return parameterMap;
  }

}
