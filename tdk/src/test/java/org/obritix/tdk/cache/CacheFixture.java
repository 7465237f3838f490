/*
 * Shared test data for the cache tests: a filter factory, a geometry factory, and the city type
 * with a point geometry in srid 4326, a string name and an integer pop. point and city build
 * features from plain values, and cities gives the three standard ones. ids turns any collection
 * into a sorted, space-joined id string, so assertions do not depend on the order features come
 * back in.
 */
package org.obritix.tdk.cache;

import java.util.Set;
import java.util.TreeSet;

import org.geotools.data.DataUtilities;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory2;

/** Cities on a plane: c1 (0 0) a 10, c2 (10 10) b 20, c3 (20 20) c 30. */
public class CacheFixture {
  public static final FilterFactory2 FF = CommonFactoryFinder.getFilterFactory2();
  public static final GeometryFactory GF = JTSFactoryFinder.getGeometryFactory();
  public static final SimpleFeatureType CITY;
  static {
    try {
      // createType throws a checked exception, which a static initializer cannot pass on, so it is
      // wrapped; a failure makes loading this class fail.
      CITY = DataUtilities.createType("city", "geom:Point:srid=4326,name:String,pop:Integer");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static Point point(double x, double y) {
    return GF.createPoint(new Coordinate(x, y));
  }

  public static SimpleFeature city(String id, double x, String name, int pop) {
    // x is used for both coordinates, so a city at 10 sits at (10 10). The given id becomes the
    // feature id.
    return SimpleFeatureBuilder.build(CITY, new Object[] {point(x, x), name, pop}, id);
  }

  public static SimpleFeature[] cities() {
    return new SimpleFeature[] {city("c1", 0, "a", 10), city("c2", 10, "b", 20),
        city("c3", 20, "c", 30)};
  }

  /** The ids of a collection's features, sorted and joined: "c1 c2". */
  public static String ids(FeatureCollection<?, ?> collection) {
    // The TreeSet sorts the ids and drops duplicates; an empty collection yields "".
    Set<String> ids = new TreeSet<String>();
    FeatureIterator<?> iterator = collection.features();
    try {
      while (iterator.hasNext()) {
        ids.add(iterator.next().getIdentifier().getID());
      }
    } finally {
      // Closing in finally frees the iterator even when reading fails.
      iterator.close();
    }
    return String.join(" ", ids);
  }
}
