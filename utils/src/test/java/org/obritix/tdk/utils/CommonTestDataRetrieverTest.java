/*
 * Tests the lookup of bundled test data: the countries shapefile's path and URL agree, copying it
 * brings every companion file along, the plain copy into a test directory works, a missing source
 * fails the caller, and the egypt database resolves to an existing file.
 */
package org.obritix.tdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obritix.tdk.utils.CommonTestDataRetriever.ShapeFileResources;
import org.obritix.tdk.utils.CommonTestDataRetriever.TerralibAccess;

public class CommonTestDataRetrieverTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void countriesShapefileIsFoundAndCopied() throws Exception {
    File shapefile = new File(ShapeFileResources.COUNTRIES.getPath());
    assertEquals(shapefile.toURI().toURL(), ShapeFileResources.COUNTRIES.getURL());

    String target = folder.newFolder("shape").getPath();
    URL copy = ShapeFileResources.COUNTRIES.getTestShapeURL(target);
    assertEquals(new File(target, "countries.shp").toURI().toURL(), copy);
    // Each of the six companion files must match its source in length, so the whole set is copied,
    // not only the .shp file.
    for (String extension : new String[] {"dbf", "fix", "prj", "qix", "shx", "shp"}) {
      File original = new File(shapefile.getParent(), "countries." + extension);
      assertEquals(original.length(), new File(target, "countries." + extension).length());
    }

    String testDirectory = folder.newFolder("test").getPath();
    ShapeFileResources.COUNTRIES.copyToTestDirectory(testDirectory);
    assertEquals(shapefile.length(), new File(testDirectory, "countries.shp").length());
  }

  @Test(expected = AssertionError.class)
  public void missingSourceFileFailsTheCaller() {
    String directory = folder.getRoot().getPath();
    // The source directory is the empty temporary root, so countries.shp is absent and copyFile
    // fails with an AssertionError.
    CommonTestDataRetriever.copyFile(directory, "countries.shp", directory);
  }

  @Test
  public void egyptDatabaseIsFound() throws Exception {
    File database = new File(TerralibAccess.EGYPT.getPath());
    assertTrue(database.isFile());
    assertEquals(database.toURI().toURL(), TerralibAccess.EGYPT.getURL());
  }
}
