/*
 * Tests SimpleCachingDataStore wrapping a MemoryDataStore that holds the three cities. cached()
 * reads through the caching store and wrapped() reads the memory store directly, so comparing them
 * checks that writes reached both. Features added straight to memory are how the tests see whether
 * an answer came from the cache, which leaves them out, or from the wrapped store. The tests cover
 * first load, filtering on cached data, reload and clear, writes through feature stores and
 * writers, and the methods that pass straight to the wrapped store.
 */
package org.obritix.tdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.obritix.tdk.cache.CacheFixture.CITY;
import static org.obritix.tdk.cache.CacheFixture.FF;
import static org.obritix.tdk.cache.CacheFixture.cities;
import static org.obritix.tdk.cache.CacheFixture.city;
import static org.obritix.tdk.cache.CacheFixture.ids;
import static org.obritix.tdk.cache.CacheFixture.point;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.geotools.data.DataSourceException;
import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Query;
import org.geotools.data.Transaction;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.NameImpl;
import org.junit.Before;
import org.junit.Test;
import org.obritix.tdk.utils.PrivateAccessor;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class SimpleCachingDataStoreTest {

  private MemoryDataStore memory;
  private SimpleCachingDataStore store;

  @Before
  public void setUp() {
    // A fresh memory store per test, so cache and data from one test never reach the next.
    memory = new MemoryDataStore(cities());
    store = new SimpleCachingDataStore(memory);
  }

  private String cached() throws Exception {
    return ids(store.getFeatureSource("city").getFeatures());
  }

  private String wrapped() throws Exception {
    return ids(memory.getFeatureSource("city").getFeatures());
  }

  @Test
  public void readsLoadOnceThenAnswerFromTheCache() throws Exception {
    // A new String instance shows that the source is looked up by an equal name, not by the same
    // instance.
    SimpleFeatureSource source = store.getFeatureSource(new String("city"));
    assertEquals("c1 c2 c3", ids(source.getFeatures(Query.ALL)));
    assertEquals("c1 c2 c3", ids(source.getFeatures()));
    // c4 goes only into memory after the first load, so it must not appear in any of the answers
    // below.
    memory.addFeature(city("c4", 30, "d", 40));
    // The hidden c4 must stay hidden even after a garbage collection request.
    System.gc();
    assertEquals("c1 c2 c3", cached());
    assertEquals("c1 c2 c3", ids(source.getFeatures(Filter.INCLUDE)));
    assertEquals("c2", ids(source.getFeatures(FF.equals(FF.property("name"), FF.literal("b")))));
    assertEquals("c2", ids(source.getFeatures(FF.bbox("geom", 5, 5, 15, 15, "EPSG:4326"))));
    // The union of the two points is a multipoint. c2 at (10 10) lies inside its envelope but not
    // on it, so only c1 and c3 match.
    assertEquals("c1 c3", ids(source.getFeatures(
        FF.intersects(FF.property("geom"), FF.literal(point(0, 0).union(point(20, 20)))))));
    assertEquals("c3", ids(source.getFeatures(FF.id(FF.featureId("c3")))));
    assertEquals("", ids(source.getFeatures(Filter.EXCLUDE)));

    // Asking for the name property alone yields a schema of exactly that one attribute.
    SimpleFeatureType subType =
        source.getFeatures(new Query("city", Filter.INCLUDE, new String[] {"name"})).getSchema();
    assertEquals(1, subType.getAttributeCount());
    assertEquals("name", subType.getDescriptor(0).getLocalName());
  }

  /**
   * A query for another type on the city source fails with DataSourceException.
   */
  @Test(expected = DataSourceException.class)
  public void queryForAnotherTypeIsRefused() throws Exception {
    store.getFeatureSource("city").getFeatures(new Query("river"));
  }

  /**
   * Each step adds a city to memory, then checks that it stays hidden until a refresh: reload or
   * clear on the source, clearCache for one type or for all. After removeSchema and a new city
   * type in memory only c8 shows, so the old cached cities are gone.
   */
  @Test
  public void refreshingShowsChangesMadeBehindTheCache() throws Exception {
    SimpleFeatureSource source = store.getFeatureSource("city");
    source.getFeatures();
    memory.addFeature(city("c4", 30, "d", 40));
    ((CachingFeatureSource<?, ?>) source).reload();
    assertEquals("c1 c2 c3 c4", ids(source.getFeatures()));

    memory.addFeature(city("c5", 40, "e", 50));
    ((CachingFeatureSource<?, ?>) source).clear();
    assertEquals("c1 c2 c3 c4 c5", ids(source.getFeatures()));

    memory.addFeature(city("c6", 50, "f", 60));
    assertEquals("c1 c2 c3 c4 c5", cached());
    store.clearCache("city");
    assertEquals("c1 c2 c3 c4 c5 c6", cached());
    memory.addFeature(city("c7", 60, "g", 70));
    store.clearCache();
    assertEquals("c1 c2 c3 c4 c5 c6 c7", cached());

    store.removeSchema("city");
    memory.createSchema(CITY);
    memory.addFeature(city("c8", 0, "h", 80));
    assertEquals("c8", cached());

    store.dispose();
    // The private map is read through PrivateAccessor; after dispose it must hold no cachers.
    assertTrue(((Map<?, ?>) PrivateAccessor.getPrivateFieldValue(store, "_featureCachers")).isEmpty());
  }

  /**
   * Every write through the caching store must leave the cached and the wrapped ids equal.
   */
  @Test
  public void writableSourcesWriteThroughAndShowTheirChanges() throws Exception {
    SimpleFeatureStore source = (SimpleFeatureStore) store.getFeatureSource("city");
    assertTrue(source instanceof CachingFeatureStore);
    // Loads the cache first, so the writes below meet a loaded cache.
    source.getFeatures();

    // The id of the added feature is taken from the returned list, since the store may assign its
    // own instead of "c4".
    String c4 = source.addFeatures(DataUtilities.collection(city("c4", 30, "d", 40))).get(0).getID();
    assertEquals("c1 c2 c3 " + c4, cached());
    assertEquals(cached(), wrapped());

    source.removeFeatures(FF.id(FF.featureId("c1")));
    assertEquals("c2 c3 " + c4, ids(source.getFeatures()));
    assertEquals(cached(), wrapped());

    // The four modifyFeatures calls use string, string array, Name and Name array forms. The later
    // pop of 22 wins over 21, and the box at (-100 -100) finds c2, so the geometry change also
    // reaches the spatial lookup.
    Filter c2 = FF.id(FF.featureId("c2"));
    source.modifyFeatures("name", "x", c2);
    source.modifyFeatures(new String[] {"pop"}, new Object[] {21}, c2);
    source.modifyFeatures(new NameImpl("geom"), point(-100, -100), c2);
    source.modifyFeatures(new NameImpl[] {new NameImpl("pop")}, new Object[] {22}, c2);
    SimpleFeature modified = source.getFeatures(c2).features().next();
    assertEquals("x", modified.getAttribute("name"));
    assertEquals(22, modified.getAttribute("pop"));
    assertEquals("c2", ids(source.getFeatures(FF.bbox("geom", -101, -101, -99, -99, "EPSG:4326"))));
    assertEquals("x", memory.getFeatureSource("city").getFeatures(c2).features().next()
        .getAttribute("name"));
    assertEquals(cached(), wrapped());

    // setFeatures replaces every city with the one c9, in both cache and memory.
    source.setFeatures(DataUtilities.reader(new SimpleFeature[] {city("c9", 5, "z", 1)}));
    assertEquals(1, source.getFeatures().size());
    assertEquals(cached(), wrapped());
  }

  /**
   * pop > 15 selects c2 and c3. The c4 added later with pop 40 is not returned, so the second
   * reader answers from the cache.
   */
  @Test
  public void featureReaderAnswersFromTheCache() throws Exception {
    Query query = new Query("city", FF.greater(FF.property("pop"), FF.literal(15)));
    assertEquals("c2 c3", read(store.getFeatureReader(query, Transaction.AUTO_COMMIT)));
    memory.addFeature(city("c4", 30, "d", 40));
    assertEquals("c2 c3", read(store.getFeatureReader(query, Transaction.AUTO_COMMIT)));
  }

  /**
   * Drains the reader into sorted ids, closing it in finally even if reading fails.
   */
  private static String read(FeatureReader<SimpleFeatureType, SimpleFeature> reader)
      throws Exception {
    Set<String> ids = new TreeSet<String>();
    try {
      while (reader.hasNext()) {
        ids.add(reader.next().getID());
      }
    } finally {
      reader.close();
    }
    return String.join(" ", ids);
  }

  /**
   * Edits written to c1 through the writer show up in the cache, and a writer filtered to c2
   * removes it from both cache and memory.
   */
  @Test
  public void featureWritersAreMirroredInTheCache() throws Exception {
    assertEquals("c1 c2 c3", cached());
    FeatureWriter<SimpleFeatureType, SimpleFeature> writer =
        store.getFeatureWriter("city", Transaction.AUTO_COMMIT);
    while (writer.hasNext()) {
      SimpleFeature feature = writer.next();
      if (feature.getID().equals("c1")) {
        feature.setAttribute("name", "edited");
        feature.setDefaultGeometry(point(100, 100));
        writer.write();
      }
    }
    writer.close();
    assertEquals("edited", store.getFeatureSource("city")
        .getFeatures(FF.equals(FF.property("name"), FF.literal("edited"))).features().next()
        .getAttribute("name"));

    writer = store.getFeatureWriter("city", FF.id(FF.featureId("c2")), Transaction.AUTO_COMMIT);
    writer.next();
    writer.remove();
    writer.close();
    assertEquals("c1 c3", cached());
    assertEquals(cached(), wrapped());
  }

  /**
   * The appended city raises the count to 4, not 5, so it is not cached twice. The c5 added later
   * to memory stays out of the count, which shows the answer came from the cache.
   */
  @Test
  public void appendedFeaturesAreCachedOnce() throws Exception {
    FeatureWriter<SimpleFeatureType, SimpleFeature> writer =
        store.getFeatureWriterAppend("city", Transaction.AUTO_COMMIT);
    SimpleFeature feature = writer.next();
    feature.setAttributes(new Object[] {point(30, 30), "d", 40});
    writer.write();
    writer.close();
    assertEquals(4, store.getFeatureSource("city").getFeatures().size());
    assertEquals(cached(), wrapped());
    memory.addFeature(city("c5", 40, "e", 50));
    assertEquals(4, store.getFeatureSource("city").getFeatures().size());
  }

  /**
   * Type names, schema, names, info, locking manager and views are taken from the memory store,
   * and createSchema reaches it, giving it 2 type names.
   */
  @Test
  public void passThroughAnswersForTheWrappedStore() throws Exception {
    assertEquals("city", store.getTypeNames()[0]);
    assertSame(memory.getSchema("city"), store.getSchema("city"));
    assertEquals(memory.getNames(), store.getNames());
    assertSame(memory.getInfo().getTitle(), store.getInfo().getTitle());
    assertSame(memory.getLockingManager(), store.getLockingManager());
    assertSame(memory, store.getTargetDataStore());
    assertEquals("c1", ids(store.getView(new Query("city", FF.id(FF.featureId("c1"))))
        .getFeatures()));
    store.createSchema(DataUtilities.createType("river", "geom:LineString"));
    assertEquals(2, memory.getTypeNames().length);
  }
}
