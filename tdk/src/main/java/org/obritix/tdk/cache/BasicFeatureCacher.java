package org.obritix.tdk.cache;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.quadtree.Quadtree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.geotools.data.DataUtilities;
import org.geotools.data.Query;
import org.geotools.data.store.EmptyFeatureCollection;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.SchemaException;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.Identifier;
import org.obritix.tdk.cache.query.QueryAnalyzer;

/**
 * Implements basic caching behaviour for query based methods using a
 * {@link QueryAnalyzer} implementation.
 * <p>
 * 
 * This feature cacher uses a <a
 * href="http://en.wikipedia.org/wiki/Quadtree">quadtree</a> data structure to
 * make spatial queries faster.
 */
public class BasicFeatureCacher implements
        FeatureCacher<SimpleFeatureType, SimpleFeature> {
    private static Logger _logger = Logger.getLogger(BasicFeatureCacher.class);

    /** The cached query. */
    private Query _cachedQuery;
    /** The filter factory. */
    private FilterFactory2 _filterFactory = CommonFactoryFinder
            .getFilterFactory2(GeoTools.getDefaultHints());
    /** The caching feature access factory. */
    private CachingFeatureAccessFactory<SimpleFeatureType, SimpleFeature> _cachingFeatureAccessFactory;

    /** The calculated bounds for cached query. */
    private ReferencedEnvelope _cachedBounds;

    /** The complete schema for this type. */
    private SimpleFeatureType _completeSchema;
    /**
     * Holds every cached feature keyed by its bounds. Entries are looked up again by bounds, so
     * remove and update only find an entry when they query with bounds that overlap the ones it
     * was stored under.
     */
    SpatialIndex _index;

    /**
     * Instantiates a new basic feature cacher.
     * 
     * @param completeSchema
     *            the complete schema
     * @param cachingFeatureAccessFactory
     *            the caching feature access factory
     */
    public BasicFeatureCacher(SimpleFeatureType completeSchema,
            CachingFeatureAccessFactory<SimpleFeatureType, SimpleFeature> cachingFeatureAccessFactory) {
        super();
        if (completeSchema == null) {
            throw new IllegalArgumentException("completeSchema can't be null");
        }
        if (cachingFeatureAccessFactory == null) {
            throw new IllegalArgumentException(
                    "cachingFeatureAccessFactory can't be null");
        }
        this._cachingFeatureAccessFactory = cachingFeatureAccessFactory;
        this._completeSchema = completeSchema;
        // init reads the type name and coordinate reference system of _completeSchema, so it must
        // run after that field is set.
        init();// env de coordenadas e quadtree de fato
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // The type name is logged before init replaces the cached query; init keeps the same type
        // name.
        _logger.debug("Clearing cache for type '" + _cachedQuery.getTypeName()
                + "'");
        init();
    }

    /**
     * Inits the cache. Clears the quad tree and creates the envelope and sets
     * the query to EXCLUDE all filter.
     */
    private void init() {
        // An EXCLUDE filter marks the cache as holding nothing. add tests for it to choose between
        // a first fill and a merge.
        _cachedQuery = new Query(_completeSchema.getTypeName(),
                Filter.EXCLUDE);
        // Starts as a null envelope in the schema's CRS. add widens it to cover every inserted
        // feature, so get can use it to reach all entries.
        _cachedBounds = new ReferencedEnvelope(
                _completeSchema.getCoordinateReferenceSystem());
        // Replacing the quadtree discards all cached features at once.
        _index = new Quadtree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FeatureCollection<SimpleFeatureType, SimpleFeature> get(Query query) {
        if (query == null) {
            throw new IllegalArgumentException("query can't be null");
        }

        _logger.trace("Retrieving features for type '"
                + _cachedQuery.getTypeName() + "' and query " + query);

        // find the schema. find a subset of this schema according to the query
        SimpleFeatureType alternate = _completeSchema;
        try {
            // This compares by reference with Query.ALL_NAMES, so only that exact value skips the
            // subtype. Any explicit name list builds a subtype.
            if (query.getPropertyNames() != Query.ALL_NAMES) {

                // handle quandry of default geometry
                alternate = DataUtilities.createSubType(_completeSchema,
                        query.getPropertyNames());
                // A subtype equal to the complete schema is replaced by the complete schema
                // instance itself.
                if (alternate.equals(_completeSchema))
                    alternate = _completeSchema;

            }
        } catch (SchemaException e) {
            // On failure alternate keeps the complete schema, so all attributes are returned.
            _logger.error(
                    "Could not retype features to this new schema, returning features in full schema",
                    e);
        }

        DefaultFeatureCollection collection = new DefaultFeatureCollection();

        // validate query to match cached query
        if (!query.getTypeName().equalsIgnoreCase(_cachedQuery.getTypeName())) {
            _logger.warn("The cacher expects a different type name. '"
                    + query.getTypeName() + "' is not '"
                    + _cachedQuery.getTypeName() + "'.");
            return new EmptyFeatureCollection(
                    _completeSchema);
        }

        // This returns before the index is touched. The empty result uses the complete schema even
        // when properties were requested.
        if (query.getFilter().equals(Filter.EXCLUDE)) {
            _logger.warn("Query is using a 'exclude all' filter. Returning empty collection.");
            return new EmptyFeatureCollection(
                    _completeSchema);
        }

        // if we're asking for everything, we just return the cached collection
        if (query.getFilter().equals(Filter.INCLUDE)
                || query.equals(_cachedQuery)) {
            List<SimpleFeature> features = _index
                    .query(_cachedBounds);
            for (SimpleFeature feature : features) {
                // Each hit is retyped to the requested schema and wrapped, so setters called on
                // the result are kept in the wrapper. update relies on this wrapper to write them
                // back.
                collection.add(new CachingSimpleFeature(DataUtilities.reType(
                        alternate, feature)));
            }
            _logger.trace("Returning " + collection.size() + " features.");
            // An empty result is replaced by an EmptyFeatureCollection of the complete schema.
            if (collection.size() == 0) {
                // return an empty feature collection
                // should we warn this happened?
                return new EmptyFeatureCollection(
                        _completeSchema);
            }
            return collection;
        }
        // query is a sub-query of the cached query (it's a subset of cached
        // features)
        // we will try to get the features from the cache instead of querying
        // the server again
        QueryAnalyzer subQueryAnalizer = _cachingFeatureAccessFactory
                .createQueryAnalyzer(query);
        // A null envelope means the analyzer found no spatial bound in the filter, so the whole
        // cached extent is scanned.
        Envelope envelope = subQueryAnalizer.getEnvelope();
        List<SimpleFeature> features;
        if (envelope.isNull()) {
            features = _index.query(_cachedBounds);
        } else {
            // The quadtree returns candidates whose bounds may intersect the envelope, not exact
            // matches. The filter below drops the rest.
            features = _index.query(envelope);
        }
        for (SimpleFeature feature : features) {
            // FIXME how to take care of this,
            // currentFiltro.contains(subFiltro)?
            if (query.getFilter().evaluate(feature)) {
                collection.add(new CachingSimpleFeature(DataUtilities.reType(
                        alternate, feature)));
            }
        }
        _logger.trace("Returning " + collection.size() + " features.");
        if (collection.size() == 0) {
            return new EmptyFeatureCollection(
                    _completeSchema);
        }
        return collection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Query getCachedQuery() {
        return _cachedQuery;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(
            FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection,
            Query query) {
        if (featureCollection == null) {
            throw new IllegalArgumentException("featureCollection can't be null");
        }
        if (query == null) {
            throw new IllegalArgumentException("query can't be null");
        }
        if (!_cachedQuery.getTypeName().equalsIgnoreCase(query.getTypeName())) {
            _logger.warn("Not adding features . Query type name differs from this cache type. Expected '"
                    + _cachedQuery.getTypeName()
                    + "' but was '"
                    + query.getTypeName() + "'.");
            return;
        }
        if (!_cachedQuery.getTypeName().equalsIgnoreCase(
                featureCollection.getSchema().getTypeName())) {
            _logger.warn("Not adding features . Collection type name differs from this cache type. Expected '"
                    + _cachedQuery.getTypeName()
                    + "' but was '"
                    + featureCollection.getSchema().getTypeName() + "'.");
            return;
        }
        _logger.debug("Refilling cache from " + query);
        // This returns before _cachedQuery changes, so an empty fetch leaves an empty cache marked
        // EXCLUDE and never widens the cached query.
        if (featureCollection.size() == 0) {
            _logger.debug("Empty collection, nothing added to the cache.");
            return;

        }
        // add features to the cache
        _logger.debug("Adding " + featureCollection.size() + " features.");
        // On the first fill, or a fill with every feature of the type, the given query becomes the
        // cached query as it is and replaces what was cached.
        if (_cachedQuery.getFilter().equals(Filter.EXCLUDE)
                || query.getFilter().equals(Filter.INCLUDE)) {
            init();
            FeatureIterator<SimpleFeature> iterator = featureCollection
                    .features();
            try {
                while (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    // No identifier check is made, so a feature added twice is indexed twice.
                    ReferencedEnvelope featureBounds = new ReferencedEnvelope(
                            feature.getBounds());
                    // Widening _cachedBounds keeps every entry within reach of the bounds-wide
                    // lookups in get and update.
                    _cachedBounds.expandToInclude(featureBounds);
                    _index.insert(featureBounds, feature);
                }
                // This is set only after every feature is inserted. If iteration fails midway, the
                // inserted features stay indexed while the cached query remains EXCLUDE.
                _cachedQuery = query;
            } finally {
                iterator.close();
            }

        } else {
            // The analyzer is built on the cached query before merging, so isSubQuery compares the
            // new query with what was cached so far.
            QueryAnalyzer queryAnalizer = _cachingFeatureAccessFactory
                    .createQueryAnalyzer(_cachedQuery);
            FeatureIterator<SimpleFeature> iterator = featureCollection
                    .features();
            try {
                while (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    ReferencedEnvelope featureBounds = new ReferencedEnvelope(
                            feature.getBounds());
                    _cachedBounds.expandToInclude(featureBounds);
                    _index.insert(featureBounds, feature);
                }
            } finally {
                iterator.close();
            }
            // update cached query
            if (!queryAnalizer.isSubQuery(query)) {
                _cachedQuery = new Query(_cachedQuery.getTypeName(),
                        _filterFactory.or(_cachedQuery.getFilter(),
                                query.getFilter()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(SimpleFeature feature) {
        if (feature == null) {
            throw new IllegalArgumentException("feature can't be null");
        }
        _logger.debug("Adding '" + feature.getType().getTypeName() + "->"
                + feature.getID() + "' to cache.");
        DefaultFeatureCollection collection = new DefaultFeatureCollection();
        collection.add(feature);

        Set<Identifier> idSet = new HashSet<Identifier>();
        idSet.add(feature.getIdentifier());
        // The identifier filter sends this through the same path as a collection add. On an empty
        // cache it becomes the cached query; otherwise it is OR-ed in unless already covered.
        Query query = new Query(_cachedQuery.getTypeName(),
                _filterFactory.id(idSet));
        add(collection, query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(SimpleFeature feature) {
        // The entry is looked up with the given feature's current bounds. Only the first entry
        // with the same identifier is removed, and _cachedBounds is not shrunk.
        ReferencedEnvelope boundingBox = new ReferencedEnvelope(
                feature.getBounds());
        List<Feature> features = _index.query(boundingBox);
        for (Feature indexedFeature : features) {
            if (indexedFeature.getIdentifier().equals(feature.getIdentifier())) {
                _index.remove(boundingBox, indexedFeature);
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(SimpleFeature feature) {
        // Analisar o featureTipo da classe aninhada ao invez de retorna-la
        // diretamente

        if (feature instanceof CachingSimpleFeature) {
            CachingSimpleFeature cachingSimpleFeature = (CachingSimpleFeature) feature;
            SimpleFeature originalFeature = cachingSimpleFeature.getDelegate();
            // The old bounds must be read from the delegate before setAttributes overwrites it.
            // After that line the delegate's bounds may already reflect the new geometry.
            ReferencedEnvelope oldBoundingBox = new ReferencedEnvelope(
                    originalFeature.getBounds());
            // A delegate without geometry has empty bounds, so the whole cached extent is scanned.
            List<Feature> features = _index.query(originalFeature.getBounds().isEmpty()
                    ? _cachedBounds : oldBoundingBox);
            // This writes the wrapper's merged values into the delegate, a copy that may hold only
            // some of the attributes.
            originalFeature.setAttributes(cachingSimpleFeature.getAttributes());
            
            for(Feature indexedFeature: features){
                if (indexedFeature.getIdentifier().equals(feature.getIdentifier())) {
                    _index.remove(new ReferencedEnvelope(indexedFeature.getBounds()),
                            indexedFeature);
                    // The cached feature takes the delegate's values by name, keeping the
                    // attributes the delegate lacks, and is reinserted under its new bounds. If
                    // none matches, the delegate is still modified but the index is unchanged.
                    SimpleFeature cachedFeature = (SimpleFeature) indexedFeature;
                    for (AttributeDescriptor descriptor : originalFeature.getFeatureType()
                            .getAttributeDescriptors()) {
                        cachedFeature.setAttribute(descriptor.getName(),
                                originalFeature.getAttribute(descriptor.getName()));
                    }
                    _cachedBounds.expandToInclude(new ReferencedEnvelope(
                            cachedFeature.getBounds()));
                    _index.insert(new ReferencedEnvelope(cachedFeature.getBounds()),
                            cachedFeature);
                    break;
                }
            }
        } else {
            // gambi se não possuir o featureTipo como CachingSimpleFeature
            List<Feature> features = _index.query(_cachedBounds);
            // Without a wrapper there are no old bounds, so the whole cached extent is scanned.
            // The old entry is removed under its own bounds and the given feature is stored in its
            // place.
            for (Feature indexedFeature : features) {
                if (indexedFeature.getIdentifier().equals(
                        feature.getIdentifier())) {
                    _index.remove(new ReferencedEnvelope(
                            indexedFeature.getBounds()), indexedFeature);
                    _cachedBounds.expandToInclude(new ReferencedEnvelope(
                            feature.getBounds()));
                    _index.insert(new ReferencedEnvelope(feature.getBounds()),
                            feature);
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        return _cachedQuery.getTypeName();
    }

    @Override
    public SimpleFeatureType getFeatureType() {
        return _completeSchema;
    }
}
