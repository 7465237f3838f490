/*
 * Checks which parameter maps the caching Terralib factory accepts, that opening a store and
 * failing to open one both leave the caller's map unchanged, and which parameters and names the
 * factory advertises. Each test builds its own map with DBConnectionTerralibCachingUtils. The
 * Access maps point at a temporary copy of the Egypt database, so opening a store never writes to
 * the shipped file.
 */
package org.obritix.tdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.obritix.tdk.data.AbstractDataStoreFactoryDecorator.CACHE_TYPE;
import static org.obritix.tdk.data.DBConnectionTerralibCachingUtils.CACHING_TE_TYPE;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataAccessFactory.Param;
import org.geotools.data.DataStore;
import org.geotools.data.terralib.connection.DBConnectionParamUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obritix.tdk.cache.SimpleCachingDataStore;

public class TerralibCachingDataStoreFactoryTest {

  /**
   * JUnit builds a new test instance for each test method, so no test sees a factory another test
   * has used.
   */
  private final TerralibCachingDataStoreFactory factory = new TerralibCachingDataStoreFactory();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void cacheTypeAsDisplayStringOpensACachingStoreAndLeavesTheMapAlone() throws Exception {
    Map<String, Serializable> params = DBConnectionTerralibCachingUtils
        .createAccessParametersMap(CachingType.SIMPLECACHING, TerralibDatabaseTest.egyptCopy(folder));
    // Replaces the cache type entry with its display text, so canProcess and createDataStore must
    // accept that text as well as the CachingType value.
    params.put(CACHE_TYPE.key, "Simple Caching");
    // A shallow copy taken before the factory runs; comparing it afterwards catches any entry that
    // was added, removed or replaced.
    Map<String, Serializable> before = new HashMap<String, Serializable>(params);
    assertTrue(factory.canProcess(params));
    DataStore store = factory.createDataStore(params);
    assertTrue(store instanceof SimpleCachingDataStore);
    store.dispose();
    assertEquals(before, params);
  }

  @Test
  public void mapsWithoutCacheTypeOrCachingDbTypeAreNotProcessed() throws Exception {
    Map<String, Serializable> params = DBConnectionTerralibCachingUtils
        .createAccessParametersMap(CachingType.SIMPLECACHING, TerralibDatabaseTest.egyptCopy(folder));
    // Three maps must be refused: one with no cache type, one whose caching database type is the
    // plain "terralib" value, and one with no caching database type.
    params.remove(CACHE_TYPE.key);
    assertFalse(factory.canProcess(params));
    params.put(CACHE_TYPE.key, CachingType.SIMPLECACHING);
    params.put(CACHING_TE_TYPE.key, "terralib");
    assertFalse(factory.canProcess(params));
    params.remove(CACHING_TE_TYPE.key);
    assertFalse(factory.canProcess(params));
    // Checked after all three canProcess calls, so none of them may add the target's dbtype entry
    // to the caller's map.
    assertFalse(params.containsKey(DBConnectionParamUtils.DBTYPE.key));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownCacheTypeIsRefused() {
    // No real file or caching type is needed, because the test passes only if the "Other Caching"
    // entry makes canProcess throw IllegalArgumentException rather than return false.
    Map<String, Serializable> params =
        DBConnectionTerralibCachingUtils.createAccessParametersMap(null, "egypt.mdb");
    params.put(CACHE_TYPE.key, "Other Caching");
    factory.canProcess(params);
  }

  @Test
  public void failedOpenLeavesTheMapAlone() {
    Map<String, Serializable> params = DBConnectionTerralibCachingUtils.createParametersMap(
        CachingType.SIMPLECACHING, "PostgreSQL", TerralibDatabaseTest.HOST, 1, "test", "none", "");
    Map<String, Serializable> before = new HashMap<String, Serializable>(params);
    try {
      // No server listens on port 1, so the open fails with an IOException, and the catch checks
      // the map against the snapshot.
      factory.createDataStore(params);
    } catch (IOException expected) {
      assertEquals(before, params);
      return;
    }
    // Reached only when createDataStore returned a store instead of throwing.
    throw new AssertionError("no server listens on port 1");
  }

  @Test
  public void describesTheTargetWithCachingParameters() {
    List<Param> params = Arrays.asList(factory.getParametersInfo());
    // The target's dbtype parameter must be replaced by the caching database type, and the cache
    // type must come last in the list.
    assertTrue(params.contains(CACHING_TE_TYPE));
    assertFalse(params.contains(DBConnectionParamUtils.DBTYPE));
    assertEquals(CACHE_TYPE, params.get(params.size() - 1));
    assertEquals("Terralib - cached", factory.getDisplayName());
    assertTrue(factory.getDescription().endsWith(" - cached"));
  }
}
