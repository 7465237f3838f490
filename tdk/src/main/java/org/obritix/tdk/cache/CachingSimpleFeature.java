/*
 * Overlays attribute edits on a wrapped simple feature. Writes go to a position-keyed map, and
 * reads check that map before falling back to the delegate, which these methods never modify.
 * Names resolve to positions through a local-name index built once from the delegate's type, so
 * the name, path and position accessors all share one override map. A merged value list is cached
 * and dropped on every write, and the bounds, default geometry and property views are all derived
 * from the merged values. The cacher in this package wraps each feature it returns in this class,
 * and on update copies the merged values back into the feature obtained from getDelegate.
 */
package org.obritix.tdk.cache;

import org.locationtech.jts.geom.Geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.feature.DecoratingFeature;
import org.geotools.feature.GeometryAttributeImpl;
import org.geotools.feature.type.Types;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.IllegalAttributeException;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.filter.identity.Identifier;
import org.opengis.geometry.BoundingBox;

/**
 * Esta classe encapsula os valores alterados de uma feição em um mapa de
 * atributos modificados, sem alterar a feição original (delegate) mantida no
 * cachê.
 */
public class CachingSimpleFeature extends DecoratingFeature {

    /**
     * Atributos alterados.
     */
    Map<Integer, Object> _updatedValues = new HashMap<Integer, Object>();
    /**
     * Lista de atributos, lista essa para prover valores atualizados e
     * originais.
     */
    List<Object> _cachedValuesList;

    /**
     * Cache of User Data.
     */
    private Map<Object, Object> _cachedUserData;
    /**
     * User Data of attributes. Lazily initialized.
     */
    private Map<Object, Object>[] attributeUserData;

    /**
     * Index to speed up name element lookup.
     */
    private Map<String, Integer> _index;

    /**
     * Constructor.
     * 
     * @param delegate
     *            the decorated feature
     */
    public CachingSimpleFeature(SimpleFeature delegate) {
        // The index must exist before any name lookup. It is built from the delegate's type, so
        // its positions match the delegate's attribute order.
        super(delegate);
        buildIndex(delegate.getType());
    }

    /**
     * Builds a Property Name -> Attribute Position index.
     * <p>
     * The index is used to speed up lookups of attributes by property name.
     * </p>
     * 
     * @see #getAttribute(String)
     * 
     * @param type
     *            the feature type
     */
    private void buildIndex(SimpleFeatureType type) {
        // Keys are local names only, so descriptors with the same local name in different
        // namespaces share one key, and the later position wins.
        _index = new HashMap<String, Integer>();

        List<AttributeDescriptor> descriptors = type.getAttributeDescriptors();
        // Positions follow getAttributeDescriptors order; e.g. descriptors geom, name, area map to
        // 0, 1, 2.
        int index = 0;
        for (AttributeDescriptor descriptor : descriptors) {
            _index.put(descriptor.getLocalName(), index);
            index++;
        }
    }

    /**
     * containsKey is used instead of a null check, so an explicit null override hides the
     * delegate's value; e.g. after setAttribute(1, null), position 1 reads null even if the
     * delegate holds a value.
     */
    @Override
    public Object getAttribute(int index) {
        if (_updatedValues.containsKey(index))
            return _updatedValues.get(index);
        return super.getAttribute(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(Name name) {
        // A name absent from the type gives a null position, and unboxing it for getAttribute(int)
        // throws NullPointerException.
        return getAttribute(_index.get(name.getLocalPart()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(String path) {
        // The path is not parsed; it is looked up as a plain local name, with the same outcome for
        // unknown names.
        return getAttribute(_index.get(path));
    }

    @Override
    public List<Object> getAttributes() {
        // A caller holding an earlier list keeps stale values after a write, because setAttribute
        // discards the cached list instead of updating it.
        if (_cachedValuesList != null)
            return _cachedValuesList;
        _cachedValuesList = new ArrayList<Object>();

        List<Object> originalValues = super.getAttributes();

        // The length follows the delegate's list; e.g. delegate values [a, b, c] with overrides
        // {1: x} give [a, x, c].
        int index = 0;
        for (Object originalValue : originalValues) {
            if (_updatedValues.containsKey(index))
                _cachedValuesList.add(_updatedValues.get(index));
            else
                _cachedValuesList.add(originalValue);
            index++;
        }

        return _cachedValuesList;
    }

    /**
     * Bounds covering all geometry attributes.
     * 
     * @see org.opengis.feature.simple.SimpleFeature#getBounds()
     */
    @Override
    public BoundingBox getBounds() {
        // The envelope starts null in the type's CRS and is initialised by the first geometry
        // found.
        ReferencedEnvelope bounds = new ReferencedEnvelope(super
                .getFeatureType().getCoordinateReferenceSystem());

        List<Object> values = getAttributes();
        // Every geometry-valued attribute counts, not only the default one, and edited geometries
        // replace the delegate's; e.g. points at (0,0) and (2,3) give x 0..2, y 0..3. With no
        // geometry value the envelope stays null.
        for (Object o : values) {
            if (o instanceof Geometry) {
                Geometry g = (Geometry) o;
                if (bounds.isNull())
                    bounds.init(g.getEnvelopeInternal());
                else
                    bounds.expandToInclude(g.getEnvelopeInternal());
            }
        }
        return bounds;
    }

    /**
     * Default geometry as an object.
     * 
     * @see org.opengis.feature.simple.SimpleFeature#getDefaultGeometry()
     */
    public Object getDefaultGeometry() {
        // This needs the type to declare a geometry descriptor; getDefaultGeometryProperty checks
        // for one and returns null instead.
        return getAttribute(getFeatureType().getGeometryDescriptor().getName());
    }

    /**
     * Property view of default geometry
     * 
     * @see org.opengis.feature.simple.SimpleFeature#getDefaultGeometryProperty()
     */
    public GeometryAttribute getDefaultGeometryProperty() {
        GeometryDescriptor geometryDescriptor = this.getFeatureType()
                .getGeometryDescriptor();
        GeometryAttributeImpl impl = null;
        // With no geometry descriptor the result is null; otherwise each call builds a new
        // attribute from the current default geometry value.
        if (geometryDescriptor != null) {
            final Object defaultGeometry = getDefaultGeometry();
            impl = new GeometryAttributeImpl(defaultGeometry,
                    geometryDescriptor, null);
        }

        return impl;
    }

    /**
     * Set the default geometry property.
     * 
     * @see org.opengis.feature.simple.SimpleFeature#setDefaultGeometryProperty(org.opengis.feature.GeometryAttribute)
     */
    public void setDefaultGeometryProperty(GeometryAttribute geometryAttribute) {
        // A null argument records a null override for the default geometry; it does not restore
        // the delegate's value.
        if (geometryAttribute != null) {
            setDefaultGeometry(geometryAttribute.getValue());
        } else {
            setDefaultGeometry(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Property> getProperties(Name name) {
        return getProperties(name.getLocalPart());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Property> getProperties(String name) {
        // An unknown name gives an empty collection, never null; a known name gives one Attribute
        // view that reads live values.
        Integer idx = _index.get(name);
        if (idx != null) {
            return Collections.singleton((Property) new Attribute(idx.intValue()));
        }
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Property getProperty(Name name) {
        return getProperty(name.getLocalPart());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Property getProperty(String name) {
        Integer idx = _index.get(name);
        if (idx == null) {
            return null;
        }
        int index = idx.intValue();
        AttributeDescriptor descriptor = getFeatureType().getDescriptor(index);
        // Geometry attributes come back as a GeometryAttributeImpl built from the current value.
        // Other attributes get the Attribute view, which reads and writes through this wrapper.
        if (descriptor instanceof GeometryDescriptor) {
            return new GeometryAttributeImpl(getAttribute(idx),
                    (GeometryDescriptor) descriptor, null);
        } else {
            return new Attribute(index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Property> getProperties() {
        // A fresh view is created on each call. Its elements read live values, so it reflects
        // later edits.
        return new AttributeList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Object, Object> getUserData() {
        // The delegate's user data is copied on first access. Entries put here stay on this
        // wrapper, and later changes to the delegate's map are not seen.
        if (_cachedUserData == null) {
            _cachedUserData = new HashMap<Object, Object>(super.getUserData());
        }
        return _cachedUserData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends Property> getValue() {
        return new AttributeList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(final int index, final Object value) {
        // The write never reaches the delegate. Clearing the merged list makes getAttributes and
        // getBounds rebuild with the new value.
        _updatedValues.put(index, value);
        _cachedValuesList = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(Name name, Object value) {
        // This uses the same name-to-position lookup as the getters, so an unknown name throws
        // NullPointerException when unboxed.
        setAttribute(_index.get(name.getLocalPart()), value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(String path, Object value) {
        setAttribute(_index.get(path), value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttributes(List<Object> values) {
        // Values are applied by position from 0, and a shorter list leaves later positions as they
        // were; e.g. [x, y] on a three-attribute feature overrides only positions 0 and 1.
        int index = 0;
        for (Object value : values) {
            setAttribute(index, value);
            index++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttributes(Object[] values) {
        setAttributes(Arrays.asList(values));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultGeometry(final Geometry geometry)
            throws IllegalAttributeException {
        // The target is found by the default geometry property's name, so this shares the override
        // map with the other setters.
        setAttribute(getDefaultGeometryProperty().getName(), geometry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultGeometry(final Object value) {
        setAttribute(getDefaultGeometryProperty().getName(), value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Collection<Property> properties) {
        // Properties are matched by their order in the collection, not by their names.
        int index = 0;
        for (Property property : properties) {
            setAttribute(index, property.getValue());
            index++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Object value) {
        // Because of the unchecked cast, a value that is not a collection throws
        // ClassCastException.
        setValue((Collection<Property>) value);
    }

    /**
     * O atributo delegate.
     * 
     * @return delegate
     */
    protected SimpleFeature getDelegate() {
        // The cacher's update uses this to write the merged values back into the wrapped feature.
        return delegate;
    }

    /**
     * Attribute collection view of a simple feature.
     * <p>
     * The implementation of this class keeps consistency for hashCode and
     * equals with any other list implementation.
     * </p>
     */
    class AttributeList extends AbstractList<Property> {
        /**
         * {@inheritDoc}
         */
        @Override
        public Attribute get(int index) {
            // Each access creates a new Attribute bound to the position; the view holds no values
            // of its own.
            return new Attribute(index);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Attribute set(int index, Property element) {
            // This writes through the wrapper and returns null instead of the previous element.
            setAttribute(index, element.getValue());
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size() {
            // add and remove are not overridden, so AbstractList makes them throw
            // UnsupportedOperationException and the size stays that of the type.
            return getAttributeCount();
        }

    }

    /**
     * Attribute view of a simple feature.
     * <p>
     * Attributes cannot have identifiers, so getIdentifier will always return
     * null. Use the getName method instead.
     * </p>
     */
    class Attribute implements org.opengis.feature.Attribute {

        /**
         * Attribute index.
         */
        int index;

        /**
         * Creates a new instance of Attribute
         * 
         * @param index
         *            the attribute position
         */
        Attribute(int index) {
            this.index = index;
        }

        public Identifier getIdentifier() {
            return null;
        }

        public AttributeDescriptor getDescriptor() {
            return getFeatureType().getDescriptor(index);
        }

        public AttributeType getType() {
            return getFeatureType().getType(index);
        }

        public Name getName() {
            return getDescriptor().getName();
        }

        public Map<Object, Object> getUserData() {
            if (attributeUserData == null) {
                // The array is sized by the attribute count on first use and shared by every
                // Attribute view of this wrapper, so two views of one position return the same
                // map.
                attributeUserData = new HashMap[getAttributeCount()];
            }
            if (attributeUserData[index] == null) {
                attributeUserData[index] = new HashMap<Object, Object>();
            }
            return attributeUserData[index];
        }

        /**
         * This reads the merged value, so an edit made through any setter shows here.
         */
        public Object getValue() {
            return getAttribute(index);
        }

        public boolean isNillable() {
            return getDescriptor().isNillable();
        }

        public void setValue(Object newValue) {
            setAttribute(index, newValue);
        }

        public void validate() {
            // Validation checks the merged value, not the delegate's original one.
            Types.validate(getDescriptor(), getAttribute(index));
        }

    }

}
