/*
 * End-to-end tests that open the caching store through DataStoreFinder, read layers through the
 * cache and write through it. Each test then checks that the write reached the database, either by
 * reopening the Access file or by querying PostgreSQL directly over JDBC. The Access test works on
 * a temporary copy. The PostgreSQL test needs a server at HOST:PORT with a database named test,
 * and it creates and drops its own table.
 */
package org.obritix.tdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.data.terralib.TerralibDataStore;
import org.geotools.factory.CommonFactoryFinder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.io.WKTReader;
import org.obritix.tdk.cache.SimpleCachingDataStore;
import org.obritix.tdk.utils.CommonTestDataRetriever.TerralibAccess;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;

public class TerralibDatabaseTest {

  /**
   * Connection settings come from system properties, with local defaults. The tests always use an
   * empty password.
   */
  static final String HOST = System.getProperty("postgres.host", "localhost");
  static final int PORT = Integer.getInteger("postgres.port", 5432);
  static final String USER = System.getProperty("postgres.user", "postgres");
  private static final FilterFactory2 FF = CommonFactoryFinder.getFilterFactory2();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A copy of the Egypt database, so the shipped file is never written. */
  static String egyptCopy(TemporaryFolder folder) throws Exception {
    // The fixed name egypt.mdb means a second call in the same folder overwrites the copy, which
    // is why REPLACE_EXISTING is set.
    File copy = new File(folder.getRoot(), "egypt.mdb");
    Files.copy(Paths.get(TerralibAccess.EGYPT.getPath()), copy.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return copy.getPath();
  }

  /**
   * Builds an equality filter on the "name" attribute. It is used both for reads and for
   * modifyFeatures and removeFeatures.
   */
  private static Filter named(String name) {
    return FF.equals(FF.property("name"), FF.literal(name));
  }

  @Test
  public void accessDatabaseReadsThroughTheCacheAndWritesToTheFile() throws Exception {
    String path = egyptCopy(folder);
    // Only the parameter map is passed in, so DataStoreFinder chooses the factory; the next two
    // asserts check that it chose the caching store wrapping a TerralibDataStore.
    DataStore store = DataStoreFinder.getDataStore(
        DBConnectionTerralibCachingUtils.createAccessParametersMap(CachingType.SIMPLECACHING, path));
    assertTrue(store instanceof SimpleCachingDataStore);
    assertTrue(((SimpleCachingDataStore) store).getTargetDataStore() instanceof TerralibDataStore);
    String[] layers = store.getTypeNames();
    Arrays.sort(layers);
    assertEquals(Arrays.asList("cities", "regions"), Arrays.asList(layers));
    assertEquals(3, store.getFeatureSource("regions").getFeatures().size());
    // assertEquals(Object, Object) compares an Integer with the attribute, so a population read as
    // Long would fail here.
    assertEquals(9500000, store.getFeatureSource("cities").getFeatures(named("Cairo")).features()
        .next().getAttribute("population"));

    FeatureWriter<SimpleFeatureType, SimpleFeature> writer =
        store.getFeatureWriterAppend("cities", Transaction.AUTO_COMMIT);
    // setAttributes takes the values in schema order: name, population, then geometry.
    writer.next().setAttributes(
        new Object[] {"Suez", 750000, new WKTReader().read("POINT (32.55 29.97)")});
    writer.write();
    writer.close();
    // The count read after the append includes Suez, so it is one more than before.
    assertEquals(6, store.getFeatureSource("cities").getFeatures().size());
    store.dispose();

    // Reopening from the same path after dispose shows that Suez reached the file and was not only
    // held in the cache.
    DataStore reopened = DataStoreFinder.getDataStore(
        DBConnectionTerralibCachingUtils.createAccessParametersMap(CachingType.SIMPLECACHING, path));
    assertEquals(750000, reopened.getFeatureSource("cities").getFeatures(named("Suez")).features()
        .next().getAttribute("population"));
    reopened.dispose();
  }

  @Test
  public void postgresDatabaseReadsThroughTheCacheAndWritesToTheServer() throws Exception {
    String url = "jdbc:postgresql://" + HOST + ":" + PORT + "/test";
    try (Connection connection = DriverManager.getConnection(url, USER, "");
        Statement statement = connection.createStatement()) {
      // Drops any table left behind by an earlier run that was cut off.
      statement.execute("DROP TABLE IF EXISTS tdk_cities");
      // Builds the layer with an integer id, a name and a geom column holding WKT text.
      statement.execute("CREATE TABLE tdk_cities (id integer PRIMARY KEY, name text, geom text)");
      statement.execute("INSERT INTO tdk_cities VALUES (1, 'Cairo', 'POINT (31.2 30.0)'), "
          + "(2, 'Giza', 'POINT (31.2 30.01)')");
      try {
        Map<String, Serializable> params = DBConnectionTerralibCachingUtils.createParametersMap(
            CachingType.SIMPLECACHING, "PostgreSQL", HOST, PORT, "test", USER, "");
        DataStore store = DataStoreFinder.getDataStore(params);
        assertTrue(store instanceof SimpleCachingDataStore);
        SimpleFeatureStore cities = (SimpleFeatureStore) store.getFeatureSource("tdk_cities");
        assertEquals(2, cities.getFeatures().size());

        // Both changes go through the caching store, and the two counts that follow are read back
        // through it.
        cities.modifyFeatures("name", "Al Qahirah", named("Cairo"));
        cities.removeFeatures(named("Giza"));
        assertEquals(1, cities.getFeatures(named("Al Qahirah")).size());
        assertEquals(1, cities.getFeatures().size());
        store.dispose();

        // Queries the test's own connection, which is still open after store.dispose, to check the
        // server itself holds exactly the one renamed row.
        ResultSet rows = statement.executeQuery("SELECT name FROM tdk_cities");
        assertTrue(rows.next());
        assertEquals("Al Qahirah", rows.getString(1));
        assertTrue(!rows.next());
      } finally {
        // Runs in finally, so a failed assertion still removes the table.
        statement.execute("DROP TABLE tdk_cities");
      }
    }
  }
}
