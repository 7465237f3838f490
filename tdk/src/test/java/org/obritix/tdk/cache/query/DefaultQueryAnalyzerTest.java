/*
 * Tests DefaultQueryAnalyzer, which holds one query and answers three things about others: whether
 * a query is covered by it (isSubQuery), what a query still needs fetched beyond it (getResidue),
 * and the envelope that its spatial filters bound (getEnvelope).
 */
package org.obritix.tdk.cache.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.obritix.tdk.cache.CacheFixture.FF;
import static org.obritix.tdk.cache.CacheFixture.point;

import org.geotools.data.Query;
import org.junit.Test;
import org.locationtech.jts.geom.Envelope;
import org.opengis.filter.Filter;

public class DefaultQueryAnalyzerTest {

  private static final Filter BY_NAME = FF.equals(FF.property("name"), FF.literal("a"));

  /**
   * Wraps the filter in a city query and returns the envelope the analyzer derives from it.
   */
  private static Envelope envelope(Filter filter) {
    return new DefaultQueryAnalyzer(new Query("city", filter)).getEnvelope();
  }

  /**
   * INCLUDE covers any city query, with the type name matched regardless of case, but no query for
   * another type. BY_NAME covers itself and EXCLUDE but not INCLUDE. A covered query leaves a
   * residue with an EXCLUDE filter, and an uncovered one comes back as the same instance.
   */
  @Test
  public void subQueriesAreThoseTheHeldQueryCovers() {
    QueryAnalyzer all = new DefaultQueryAnalyzer(new Query("city", Filter.INCLUDE));
    assertTrue(all.isSubQuery(new Query("CITY", BY_NAME)));
    assertFalse(all.isSubQuery(new Query("river", BY_NAME)));

    QueryAnalyzer byName = new DefaultQueryAnalyzer(new Query("city", BY_NAME));
    assertTrue(byName.isSubQuery(new Query("city", BY_NAME)));
    assertTrue(byName.isSubQuery(new Query("city", Filter.EXCLUDE)));
    assertFalse(byName.isSubQuery(new Query("city", Filter.INCLUDE)));

    assertEquals(Filter.EXCLUDE, all.getResidue(new Query("city", BY_NAME)).getFilter());
    Query uncovered = new Query("city", Filter.INCLUDE);
    assertSame(uncovered, byName.getResidue(uncovered));
  }

  /**
   * The And of box (0 0)-(1 1) and point (2 3) gives their combined envelope x 0..2, y 0..3, with
   * the literal allowed on either side. Disjoint, Or, two properties, or a non-spatial filter give
   * a null envelope.
   */
  @Test
  public void envelopeComesFromSupportedSpatialFilters() {
    Filter left = FF.bbox("geom", 0, 0, 1, 1, null);
    Filter right = FF.intersects(FF.literal(point(2, 3)), FF.property("geom"));
    assertEquals(new Envelope(0, 2, 0, 3), envelope(FF.and(left, right)));
    assertEquals(new Envelope(2, 2, 3, 3), envelope(right));
    assertTrue(envelope(FF.disjoint(FF.property("geom"), FF.literal(point(2, 3)))).isNull());
    assertTrue(envelope(FF.or(left, right)).isNull());
    assertTrue(envelope(FF.intersects(FF.property("geom"), FF.property("other"))).isNull());
    assertTrue(envelope(BY_NAME).isNull());
  }

  @Test(expected = IllegalArgumentException.class)
  public void nullQueryIsRefused() {
    new DefaultQueryAnalyzer(new Query("city")).isSubQuery(null);
  }
}
