/*
 * Opens the caching store with an Access parameter map and prints every layer. It then prints the
 * answer to a bounding-box query on the first layer in sorted order. The store is disposed in
 * finally even when printing fails, and print closes each iterator it opens.
 */
package org.obritix.tdk.example;

import java.util.Arrays;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.obritix.tdk.data.CachingType;
import org.obritix.tdk.data.DBConnectionTerralibCachingUtils;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;

/**
 * Opens the caching Terralib store on an Access database, prints its layers and their features
 * read through the cache, then answers a bounding-box query from the cache.
 * <p>
 * Arguments: the database path, then optionally minx miny maxx maxy.
 */
public class EgyptExample {

  public static void main(String[] args) throws Exception {
    // Accepts only the path, or the path plus four coordinates. Exit code 2 means wrong usage and
    // exit code 1 means the store could not be opened.
    if (args.length != 1 && args.length != 5) {
      System.err.println("usage: EgyptExample <database.mdb> [minx miny maxx maxy]");
      System.exit(2);
    }
    DataStore store = DataStoreFinder.getDataStore(DBConnectionTerralibCachingUtils
        .createAccessParametersMap(CachingType.SIMPLECACHING, args[0]));
    // DataStoreFinder gives null when no registered factory accepts the map.
    if (store == null) {
      System.err.println("No store could be opened for " + args[0]);
      System.exit(1);
    }
    try {
      String[] layers = store.getTypeNames();
      Arrays.sort(layers);
      System.out.println("Store: " + store.getClass().getName());
      System.out.println("Layers: " + Arrays.toString(layers));
      for (String layer : layers) {
        System.out.println("Layer " + layer + ":");
        print(store.getFeatureSource(layer).getFeatures());
      }

      // The default box is used when only the path is given. Each extra argument overwrites box[i
      // - 1] in order, so "db 32 24 33.5 26" gives {32, 24, 33.5, 26}.
      double[] box = {29, 29.5, 32, 31.5};
      for (int i = 1; i < args.length; i++) {
        box[i - 1] = Double.parseDouble(args[i]);
      }
      // Filters on the first layer's geometry attribute by its local name. No coordinate reference
      // system is named, so the numbers are used as given.
      Filter bbox = CommonFactoryFinder.getFilterFactory2().bbox(
          store.getSchema(layers[0]).getGeometryDescriptor().getLocalName(), box[0], box[1],
          box[2], box[3], null);
      // layers[0] is the alphabetically first layer, which is "cities" for the Egypt data. A store
      // with no layers would fail here with an index error.
      System.out.println("Layer " + layers[0] + " inside " + Arrays.toString(box) + ":");
      print(store.getFeatureSource(layers[0]).getFeatures(bbox));
    } finally {
      store.dispose();
    }
  }

  /**
   * Prints one line per feature: two spaces, the feature id, then its attribute list. The iterator
   * is closed in finally.
   */
  private static void print(SimpleFeatureCollection features) {
    SimpleFeatureIterator iterator = features.features();
    try {
      while (iterator.hasNext()) {
        SimpleFeature feature = iterator.next();
        System.out.println("  " + feature.getID() + " " + feature.getAttributes());
      }
    } finally {
      iterator.close();
    }
  }
}
