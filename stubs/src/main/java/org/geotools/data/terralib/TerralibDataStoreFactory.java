// Stand-in for the Terralib data store plug-in, which no registry serves.
package org.geotools.data.terralib;

import static org.geotools.data.terralib.connection.DBConnectionParamUtils.*;

import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;

/**
 * Stand-in for the Terralib data store plug-in, which no registry serves: opens an Access file
 * through UCanAccess or a PostgreSQL database through its JDBC driver.
 */
public class TerralibDataStoreFactory implements DataStoreFactorySpi {

  public boolean canProcess(Map<String, ?> params) {
    Object driver = params.get(DBDRIVER.key);
    // An Access database is a file: a path that names no file can't be opened.
    return "terralib".equals(params.get(DBTYPE.key)) && driver != null
        && (!"Access".equals(driver) || new File(String.valueOf(params.get(DBPATH.key))).isFile());
  }

  public DataStore createDataStore(Map<String, ?> params) throws IOException {
    Object driver = params.get(DBDRIVER.key);
    try {
      if ("Access".equals(driver)) {
        return new TerralibDataStore(
            DriverManager.getConnection("jdbc:ucanaccess://" + params.get(DBPATH.key)));
      }
      if ("PostgreSQL".equals(driver)) {
        String url = "jdbc:postgresql://" + params.get(HOST.key) + ":" + params.get(PORT.key)
            + "/" + params.get(DBNAME.key);
        return new TerralibDataStore(DriverManager.getConnection(url,
            (String) params.get(USER.key), (String) params.get(PASSWD.key)));
      }
    } catch (SQLException e) {
      throw new IOException(e);
    }
    throw new IOException("Unsupported Terralib database driver: " + driver);
  }

  public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
    throw new UnsupportedOperationException();
  }

  public String getDisplayName() {
    return "Terralib";
  }

  public String getDescription() {
    return "Terralib database";
  }

  public Param[] getParametersInfo() {
    return new Param[] {DBTYPE, DBDRIVER, DBPATH, HOST, PORT, DBNAME, USER, PASSWD};
  }

  public boolean isAvailable() {
    return true;
  }

  public Map<RenderingHints.Key, ?> getImplementationHints() {
    return Collections.emptyMap();
  }
}
