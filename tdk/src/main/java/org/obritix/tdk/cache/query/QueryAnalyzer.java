package org.obritix.tdk.cache.query;

import org.locationtech.jts.geom.Envelope;

import org.geotools.data.Query;

/**
 * Compares queries against one held query so a cache can tell what it already covers.
 */
public interface QueryAnalyzer {

  /**
   * Checks if the parameter query is a subquery of itself.
   * 
   * @param query
   * @return <code>true</code> if the query is a sub query of itself
   *         <code>false</code> otherwise
   * @throws IllegalArgumentException
   *           argument query is null
   */
  public boolean isSubQuery(Query query);
  
  /**
   * Generates the part of the given query not covered by this one.
   * 
   * @param query
   * @return <code>query</code> argument if the query is not a sub query of 
   *          itself; an empty query if subquery.
   */
  public Query getResidue(Query query);

  /**
   * 
   * Build an Envelope based on the query
   * 
   * @return an Envelope never null;
   */
  public Envelope getEnvelope();

  /**
   * Returns the query that isSubQuery and getResidue compare against.
   */
  public Query getQuery();

  public void setQuery(Query query);

}
