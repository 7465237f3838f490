// Stand-in for the Terralib data store plug-in, which no registry serves.
package org.geotools.data.terralib;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.store.ContentDataStore;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.NameImpl;
import org.opengis.feature.type.Name;

/**
 * Stand-in for the Terralib data store plug-in, which no registry serves: a database over JDBC in
 * which a layer is a table with a geom column of WKT text and an integer id column that gives the
 * feature ids.
 */
public class TerralibDataStore extends ContentDataStore {

  final Connection _connection;

  TerralibDataStore(Connection connection) {
    _connection = connection;
  }

  protected List<Name> createTypeNames() throws IOException {
    List<Name> names = new ArrayList<Name>();
    try (ResultSet tables =
        _connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
      while (tables.next()) {
        String table = tables.getString("TABLE_NAME");
        try (ResultSet geometry = _connection.getMetaData()
            .getColumns(null, tables.getString("TABLE_SCHEM"), table, "geom")) {
          if (geometry.next()) {
            names.add(new NameImpl(namespaceURI, table));
          }
        }
      }
    } catch (SQLException e) {
      throw new IOException(e);
    }
    return names;
  }

  protected ContentFeatureSource createFeatureSource(ContentEntry entry) {
    return new TerralibFeatureStore(entry);
  }

  public void dispose() {
    super.dispose();
    try {
      _connection.close();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
