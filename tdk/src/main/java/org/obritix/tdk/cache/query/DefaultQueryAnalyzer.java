/*
 * Wraps one GeoTools query, builds a 2D bounding envelope from its filter, and decides whether
 * another query is covered by it. The private getEnvelope walks the filter recursively: an And
 * merges its children's envelopes, a supported spatial operator comparing a literal with a
 * property gives the literal's envelope, and any other filter gives an empty Envelope. isSubQuery
 * and getResidue compare other queries against the held query. The held query is never null,
 * because the constructor goes through setQuery.
 */
package org.obritix.tdk.cache.query;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

import java.util.Iterator;

import org.geotools.data.Query;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.filter.And;
import org.opengis.filter.Filter;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.spatial.BBOX;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.filter.spatial.Contains;
import org.opengis.filter.spatial.Crosses;
import org.opengis.filter.spatial.DWithin;
import org.opengis.filter.spatial.Equals;
import org.opengis.filter.spatial.Intersects;
import org.opengis.filter.spatial.Overlaps;
import org.opengis.filter.spatial.Touches;
import org.opengis.filter.spatial.Within;

public class DefaultQueryAnalyzer implements QueryAnalyzer {

  private Query _query;

  public DefaultQueryAnalyzer(Query query) {
    setQuery(query);
  }

  public Envelope getEnvelope() {
    return getEnvelope(_query.getFilter());
  }

  /**
   * Nested Ands recurse, so (A and (B and C)) merges all three. Or, Not and non-spatial filters
   * fall through and give an empty envelope.
   */
  private Envelope getEnvelope(Filter filter) {
    Envelope result = new Envelope();
    if (filter instanceof And) {
      // The children's envelopes are merged, so children at x 0..1 and x 2..3, both at y 0..1,
      // give x 0..3 and y 0..1.
      ReferencedEnvelope bounds = new ReferencedEnvelope();
      for (Iterator<Filter> iter = ((And) filter).getChildren().iterator(); iter
        .hasNext();) {
        Filter f = iter.next();
        Envelope e = getEnvelope(f);
        bounds.expandToInclude(e);
      }
      result = bounds;
    } else if (filter instanceof BinarySpatialOperator) {
      BinarySpatialOperator gf = (BinarySpatialOperator) filter;
      // only spatial operators comparing a literal geometry with a property
      if (filterIsSupported(gf)) {
        Expression lg = gf.getExpression1();
        Expression rg = gf.getExpression2();

        // Only the first expression decides which side is read. A literal on the left with no
        // property on the right leaves the result empty without trying the other order, and two
        // literals also give an empty envelope.
        if (lg instanceof Literal) {
          Object value = ((Literal) lg).getValue();
          if (rg instanceof PropertyName) {
            result = retrieveEnvelopeFromValue(value);
          }
        } else {
          if (rg instanceof Literal) {
            Object value = ((Literal) rg).getValue();
            if (lg instanceof PropertyName) {
              result = retrieveEnvelopeFromValue(value);
            }
          }
        }
      }
    }

    return result;

  }

  /**
   * Accepts JTS and GeoAPI geometries and JTS envelopes. Any other literal value gives an empty Envelope rather
   * than null.
   */
  @SuppressWarnings("deprecation")
  private Envelope retrieveEnvelopeFromValue(Object value) {
    if (value instanceof Geometry) {
      Geometry g = (Geometry) value;
      return g.getEnvelopeInternal();
    } else if (value instanceof org.opengis.geometry.Geometry) {
      org.opengis.geometry.Geometry g = (org.opengis.geometry.Geometry) value;
      return getEnvelope(g);
    } else if (value instanceof Envelope) {
      // A BBOX literal holds a ReferencedEnvelope, which is a JTS Envelope.
      return new Envelope((Envelope) value);
    } else {
      return new Envelope();
    }
  }

  /**
   * Only dimensions 0 and 1 are read, so higher dimensions are dropped. The JTS constructor orders
   * each pair itself.
   */
  private Envelope getEnvelope(org.opengis.geometry.Geometry g) {
    org.opengis.geometry.Envelope envelope = g.getEnvelope();
    double x1 = envelope.getMinimum(0);
    double x2 = envelope.getMaximum(0);
    double y1 = envelope.getMinimum(1);
    double y2 = envelope.getMaximum(1);
    return new Envelope(x1, x2, y1, y2);
  }

  /**
   * Spatial operators not listed here, such as Disjoint or Beyond, make getEnvelope return an
   * empty envelope.
   */
  private boolean filterIsSupported(BinarySpatialOperator f) {
    // @formatter:off
    if (f instanceof BBOX 
     || f instanceof Contains
     || f instanceof Crosses 
     || f instanceof DWithin
     || f instanceof Equals
     || f instanceof Intersects
     || f instanceof Overlaps
     || f instanceof Touches
     || f instanceof Within) {
      return true;
    }

    return false;
    // @formatter:on
  }

  public Query getQuery() {
    return _query;
  }

  /**
   * A query that is not covered comes back as the same object, unchanged. The Exclude query takes
   * the held query's type name, not the argument's.
   */
  public Query getResidue(Query query) {
    // A sub query is fully covered, so nothing is left:
    // return a query with filter Exclude
    if (isSubQuery(query)) {
      return new Query(_query.getTypeName(), Filter.EXCLUDE);
    }
    return query;
  }

  /**
   * The checks run in order, so an equal query is accepted before any type check. Type names
   * differing by case, such as "roads" and "ROADS", count as the same. With a held filter of
   * Include, any query on that type is covered; otherwise only an Exclude query or an equal one
   * is.
   */
  public boolean isSubQuery(Query query) {
    if (query == null) {
      throw new IllegalArgumentException("query can't be null");
    }
    if (query.equals(_query)) {
      return true;
    }
    if (!query.getTypeName().equalsIgnoreCase(_query.getTypeName())) {
      return false;
    }
    if (query.getFilter().equals(Filter.EXCLUDE)) {
      return true;
    }
    if (_query.getFilter().equals(Filter.INCLUDE)) {
      return true;
    }

    return false;
  }

  public void setQuery(Query query) {
    if (query == null) {
      throw new IllegalArgumentException("query can't be null");
    }
    this._query = query;
  }

}
