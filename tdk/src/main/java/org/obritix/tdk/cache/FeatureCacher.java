package org.obritix.tdk.cache;

import org.geotools.data.Query;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

/**
 * Specification for application specific feature cacher. This cacher supports
 * query-based method for retrieving information already cached and methods to
 * clear the cache and to put features on it.
 * <p>
 * It assumes queries are for one type only (this is the typical GeoTools
 * behavior). Each implementation explains the details of its behavior.
 * 
 * @param <T>
 *            FeatureType
 * @param <F>
 *            Feature
 */
public interface FeatureCacher<T extends FeatureType, F extends Feature> {

    /**
     * Adds a collection to the cache. Features of the collection will be
     * retrieved the next time the method
     * {@link #get(org.geotools.data.Query)} is called.
     * 
     * @param featureCollection
     *            to be added
     * @param query
     *            used to fetch the collection
     */
    void add(FeatureCollection<T, F> featureCollection, Query query);

    /**
     * Adds a single feature to the cache. The feature will be retrieved the
     * next time a property based query that evaluate it is done.
     * 
     * @param feature
     *            to be added
     */
    void add(F feature);

    /**
     * Updates an existing feature. Any feature identified by the same ID (this
     * implies in the same TYPE) as the given one will be replaced. If no
     * feature is cached with the given FID, nothing happens.
     * 
     * @param feature
     *            to be updated
     */
    void update(F feature);

    /**
     * Removes a feature from the cache. If the feature does not exist in the
     * cache, no action will happen and no error will be thrown.
     * 
     * @param feature
     *            to be removed
     */
    void remove(F feature);

    /**
     * Clear all cached data.
     */
    void clear();

    /**
     * Use this method to retrieve information from the cache.
     * 
     * @param query
     *            to be used to filter the cache information
     * @return a {@link FeatureCollection} containing all cached features that
     *         match the given query
     */
    FeatureCollection<T, F> get(Query query);

    /**
     * @return the query of the cached data
     */
    Query getCachedQuery();

    /**
     * Retrieves the current cached type name.
     * 
     * @return the name of managed type
     */
    String getTypeName();
    
    /**
     * Returns the type this cacher holds. BasicFeatureCacher returns its complete schema, even
     * though get may return features of a subtype limited to the queried properties. Empty results
     * from get also use this complete type.
     */
    T getFeatureType();
}
