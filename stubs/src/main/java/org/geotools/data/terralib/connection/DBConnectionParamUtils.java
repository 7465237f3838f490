// Stand-in for the Terralib data store plug-in, which no registry serves.
package org.geotools.data.terralib.connection;

import org.geotools.data.DataAccessFactory.Param;

/**
 * Stand-in for the Terralib data store plug-in, which no registry serves: the connection
 * parameters of a Terralib database.
 */
public class DBConnectionParamUtils {

  public static final Param DBTYPE =
      new Param("dbtype", String.class, "must be 'terralib'", true, "terralib");
  public static final Param DBDRIVER =
      new Param("dbdriver", String.class, "database driver: Access or PostgreSQL", true);
  public static final Param DBPATH =
      new Param("dbpath", String.class, "path of the Access database file", false);
  public static final Param HOST = new Param("host", String.class, "database host", false);
  public static final Param PORT = new Param("port", Integer.class, "database port", false);
  public static final Param DBNAME = new Param("dbname", String.class, "database name", false);
  public static final Param USER = new Param("user", String.class, "database user", false);
  public static final Param PASSWD = new Param("passwd", String.class, "user password", false);
}
