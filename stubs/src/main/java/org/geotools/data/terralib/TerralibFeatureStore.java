// Stand-in for the Terralib data store plug-in, which no registry serves.
package org.geotools.data.terralib;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.data.CollectionFeatureReader;
import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Query;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * Stand-in for the Terralib data store plug-in, which no registry serves: one layer table, read
 * with SELECT and written with UPDATE, DELETE and INSERT.
 */
class TerralibFeatureStore extends ContentFeatureStore {

  TerralibFeatureStore(ContentEntry entry) {
    super(entry, Query.ALL);
  }

  private Connection connection() {
    return ((TerralibDataStore) getDataStore())._connection;
  }

  private String quote(String identifier) throws SQLException {
    String quote = connection().getMetaData().getIdentifierQuoteString().trim();
    return quote + identifier + quote;
  }

  private ResultSet select(String columns, String condition) throws SQLException {
    Statement statement = connection().createStatement();
    statement.closeOnCompletion();
    return statement.executeQuery(
        "SELECT " + columns + " FROM " + quote(getEntry().getTypeName()) + condition);
  }

  protected SimpleFeatureType buildFeatureType() throws IOException {
    SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
    builder.setName(getEntry().getName());
    try (ResultSet empty = select("*", " WHERE 1 = 0")) {
      ResultSetMetaData columns = empty.getMetaData();
      for (int i = 1; i <= columns.getColumnCount(); i++) {
        String column = columns.getColumnName(i);
        if (column.equals("geom")) {
          builder.add(column, Geometry.class);
        } else if (!column.equals("id")) {
          builder.add(column, Class.forName(columns.getColumnClassName(i)));
        }
      }
    } catch (SQLException | ClassNotFoundException e) {
      throw new IOException(e);
    }
    return builder.buildFeatureType();
  }

  protected ReferencedEnvelope getBoundsInternal(Query query) {
    return null;
  }

  protected int getCountInternal(Query query) {
    return -1;
  }

  protected FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query)
      throws IOException {
    return new CollectionFeatureReader(features(), getAbsoluteSchema());
  }

  private List<SimpleFeature> features() throws IOException {
    SimpleFeatureType type = getAbsoluteSchema();
    List<SimpleFeature> features = new ArrayList<SimpleFeature>();
    try (ResultSet rows = select("*", "")) {
      while (rows.next()) {
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        for (AttributeDescriptor descriptor : type.getAttributeDescriptors()) {
          Object value = rows.getObject(descriptor.getLocalName());
          boolean wkt = value != null && descriptor == type.getGeometryDescriptor();
          builder.add(wkt ? new WKTReader().read((String) value) : value);
        }
        features.add(builder.buildFeature(type.getTypeName() + "." + rows.getInt("id")));
      }
    } catch (SQLException | ParseException e) {
      throw new IOException(e);
    }
    return features;
  }

  protected FeatureWriter<SimpleFeatureType, SimpleFeature> getWriterInternal(Query query,
      int flags) throws IOException {
    return new Writer((flags & WRITER_UPDATE) != 0 ? features() : new ArrayList<SimpleFeature>());
  }

  /** Walks the existing features, then appends new ones. */
  private class Writer implements FeatureWriter<SimpleFeatureType, SimpleFeature> {
    private final Iterator<SimpleFeature> _existing;
    private SimpleFeature _current;
    private boolean _added;

    Writer(List<SimpleFeature> existing) {
      _existing = existing.iterator();
    }

    public SimpleFeatureType getFeatureType() {
      return getAbsoluteSchema();
    }

    public boolean hasNext() {
      return _existing.hasNext();
    }

    public SimpleFeature next() throws IOException {
      _added = !_existing.hasNext();
      if (!_added) {
        return _current = _existing.next();
      }
      try (ResultSet max = select("MAX(id)", "")) {
        max.next();
        String fid = getAbsoluteSchema().getTypeName() + "." + (max.getInt(1) + 1);
        return _current = DataUtilities.template(getAbsoluteSchema(), fid);
      } catch (SQLException e) {
        throw new IOException(e);
      }
    }

    private int id() {
      return Integer.parseInt(_current.getID().substring(_current.getID().lastIndexOf('.') + 1));
    }

    public void remove() throws IOException {
      if (!_added) {
        execute("DELETE FROM %t WHERE id = ?", new ArrayList<Object>());
      }
    }

    public void write() throws IOException {
      List<Object> values = new ArrayList<Object>();
      StringBuilder columns = new StringBuilder();
      StringBuilder marks = new StringBuilder();
      try {
        for (AttributeDescriptor descriptor : getAbsoluteSchema().getAttributeDescriptors()) {
          Object value = _current.getAttribute(descriptor.getName());
          values.add(value instanceof Geometry ? new WKTWriter().write((Geometry) value) : value);
          columns.append(quote(descriptor.getLocalName())).append(_added ? ", " : " = ?, ");
          marks.append("?, ");
        }
      } catch (SQLException e) {
        throw new IOException(e);
      }
      if (_added) {
        execute("INSERT INTO %t (" + columns + "id) VALUES (" + marks + "?)", values);
      } else {
        execute("UPDATE %t SET " + columns.substring(0, columns.length() - 2)
            + " WHERE id = ?", values);
      }
    }

    /** Runs the statement on this layer's table, with the values and the feature's id. */
    private void execute(String sql, List<Object> values) throws IOException {
      try (PreparedStatement statement = connection()
          .prepareStatement(sql.replace("%t", quote(getEntry().getTypeName())))) {
        values.add(id());
        for (int i = 0; i < values.size(); i++) {
          statement.setObject(i + 1, values.get(i));
        }
        statement.executeUpdate();
      } catch (SQLException e) {
        throw new IOException(e);
      }
    }

    public void close() {
    }
  }
}
