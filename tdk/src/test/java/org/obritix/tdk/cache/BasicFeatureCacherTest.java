/*
 * Tests a feature cacher for the city type, made fresh in setUp by
 * DefaultCachingFeatureAccessFactory, so no cached features or cached query carry over between
 * tests. Each test fills the cacher with add and then checks what get, update, remove and clear do
 * to the stored features and to the cached query. Features that get returns are
 * CachingSimpleFeature wrappers, and edits to them reach the cache only when passed to update. All
 * data comes from CacheFixture.
 */
package org.obritix.tdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.obritix.tdk.cache.CacheFixture.CITY;
import static org.obritix.tdk.cache.CacheFixture.FF;
import static org.obritix.tdk.cache.CacheFixture.cities;
import static org.obritix.tdk.cache.CacheFixture.city;
import static org.obritix.tdk.cache.CacheFixture.ids;
import static org.obritix.tdk.cache.CacheFixture.point;

import org.geotools.data.DataUtilities;
import org.geotools.data.Query;
import org.geotools.data.collection.ListFeatureCollection;
import org.junit.Before;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.filter.Or;

public class BasicFeatureCacherTest {

  /**
   * Names the city type with no filter, so it stands for every city; tests use it both to load the
   * cache and to read all of it back.
   */
  private static final Query ALL = new Query("city");
  private FeatureCacher<SimpleFeatureType, SimpleFeature> cacher;

  @Before
  public void setUp() {
    cacher = new DefaultCachingFeatureAccessFactory().createFeatureCacher(CITY);
  }

  /**
   * Builds a query for one city by feature id, used to fetch a single cached feature.
   */
  private static Query byId(String id) {
    return new Query("city", FF.id(FF.featureId(id)));
  }

  /**
   * c1 starts at (0 0) named "a". After the edits the wrapper reports the new name and bounds with
   * min x 100, but the cache keeps the old values until update.
   */
  @Test
  public void editsOfACachedFeatureStayInItsWrapperUntilUpdate() {
    cacher.add(DataUtilities.collection(cities()), ALL);
    SimpleFeature feature = cacher.get(byId("c1")).features().next();
    assertTrue(feature instanceof CachingSimpleFeature);
    feature.setAttribute("name", "edited");
    feature.setDefaultGeometry(point(100, 100));
    assertEquals("edited", feature.getAttribute("name"));
    assertEquals(100, feature.getBounds().getMinX(), 0);
    // A second get still returns the stored "a", so the edits above live only in the returned
    // wrapper.
    assertEquals("a", cacher.get(byId("c1")).features().next().getAttribute("name"));

    cacher.update(feature);
    assertEquals("edited", cacher.get(byId("c1")).features().next().getAttribute("name"));
    // A box around the new point finds c1 and a box around the old spot (0 0) finds nothing, so
    // update moves the feature in the spatial lookup as well.
    assertEquals("c1", ids(cacher.get(new Query("city", FF.bbox("geom", 99, 99, 101, 101, null)))));
    assertEquals("", ids(cacher.get(new Query("city", FF.bbox("geom", -1, -1, 1, 1, null)))));
  }

  /**
   * c2 is fetched with only geom and pop and c3 with only pop. After pop is set to 99 and the
   * feature is updated, the full feature still has its geometry and name, e.g. c2 becomes (10 10),
   * "b", 99. The count stays at 3, so update replaces and never adds.
   */
  @Test
  public void updateOfASubTypeFeatureKeepsTheOtherAttributes() {
    cacher.add(DataUtilities.collection(cities()), ALL);
    // Row i lists the attributes requested for city "c" + (i + 2): row 0 for c2, row 1 for c3.
    String[][] subTypes = {{"geom", "pop"}, {"pop"}};
    for (int i = 0; i < subTypes.length; i++) {
      SimpleFeature feature = cacher.get(new Query("city", FF.id(FF.featureId("c" + (i + 2))),
          subTypes[i])).features().next();
      feature.setAttribute("pop", 99);
      cacher.update(feature);
    }
    assertEquals(java.util.Arrays.asList(point(10, 10), "b", 99),
        cacher.get(byId("c2")).features().next().getAttributes());
    assertEquals(java.util.Arrays.asList(point(20, 20), "c", 99),
        cacher.get(byId("c3")).features().next().getAttributes());
    assertEquals(3, cacher.get(ALL).size());
  }

  @Test
  public void wrapperKeepsExplicitNullsAndWritesThroughItsProperties() {
    // An explicit null set on the wrapper is reported as null, not as the wrapped "a". A value set
    // through getProperty shows in getAttributes, giving (0 0), null, 11.
    CachingSimpleFeature feature = new CachingSimpleFeature(city("c1", 0, "a", 10));
    feature.setAttribute("name", null);
    assertEquals(null, feature.getAttribute("name"));
    feature.getProperty("pop").setValue(11);
    assertEquals(java.util.Arrays.asList(point(0, 0), null, 11), feature.getAttributes());
  }

  /**
   * Another type name and EXCLUDE both give nothing. Type names match without regard to case, so
   * "CITY" finds all three. Property names cut the schema down to 2 attributes.
   */
  @Test
  public void getAnswersOnlyItsOwnTypeAndIncludedFeatures() {
    cacher.add(DataUtilities.collection(cities()), ALL);
    assertEquals("", ids(cacher.get(new Query("river"))));
    assertEquals("", ids(cacher.get(new Query("city", Filter.EXCLUDE))));
    assertEquals("c1 c2 c3", ids(cacher.get(new Query("CITY"))));
    assertEquals(2, cacher.get(new Query("city", Filter.INCLUDE, new String[] {"geom", "pop"}))
        .getSchema().getAttributeCount());
  }

  @Test(expected = IllegalArgumentException.class)
  public void getRefusesANullQuery() {
    cacher.get(null);
  }

  /**
   * After these two adds the cached filter is EXCLUDE. Adding one feature turns it into that
   * feature's id filter, and a second makes an Or. c3 from the "river" add is not returned.
   * Loading all cities with ALL gives INCLUDE, which a later single add keeps, and clear goes back
   * to EXCLUDE with nothing left.
   */
  @Test
  public void addKeepsTheCachedQueryInStep() {
    cacher.add(new ListFeatureCollection(CITY), ALL);
    cacher.add(DataUtilities.collection(cities()), new Query("river"));
    assertEquals(Filter.EXCLUDE, cacher.getCachedQuery().getFilter());

    cacher.add(city("c1", 0, "a", 10));
    assertEquals(byId("c1").getFilter(), cacher.getCachedQuery().getFilter());
    cacher.add(city("c2", 10, "b", 20));
    assertTrue(cacher.getCachedQuery().getFilter() instanceof Or);
    assertEquals("c1 c2", ids(cacher.get(ALL)));

    cacher.add(DataUtilities.collection(cities()), ALL);
    assertEquals(Filter.INCLUDE, cacher.getCachedQuery().getFilter());
    assertEquals(3, cacher.get(ALL).size());
    cacher.add(city("c4", 30, "d", 40));
    assertEquals(Filter.INCLUDE, cacher.getCachedQuery().getFilter());

    cacher.clear();
    assertEquals(Filter.EXCLUDE, cacher.getCachedQuery().getFilter());
    assertEquals("", ids(cacher.get(ALL)));
  }

  /**
   * Both remove and update match on the feature id alone: the c2 passed has another name and pop
   * and is still removed. An unknown c9 changes nothing, and update does not add it.
   */
  @Test
  public void removeAndUpdateFindFeaturesByIdentifier() {
    cacher.add(DataUtilities.collection(cities()), ALL);
    cacher.remove(city("c2", 10, "other", 0));
    cacher.remove(city("c9", 10, "absent", 0));
    assertEquals("c1 c3", ids(cacher.get(ALL)));

    cacher.update(city("c3", 200, "replaced", 0));
    cacher.update(city("c9", 20, "absent", 0));
    assertEquals("replaced", cacher.get(byId("c3")).features().next().getAttribute("name"));
    assertEquals("c1 c3", ids(cacher.get(ALL)));
  }
}
