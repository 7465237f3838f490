/*
 * Runs EgyptExample.main on a temporary copy of the Egypt database with an explicit box. It
 * captures standard output and checks the layer list, a regions feature, and that the bounding-box
 * answer has Luxor but not Cairo.
 */
package org.obritix.tdk.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obritix.tdk.utils.CommonTestDataRetriever.TerralibAccess;

public class EgyptExampleTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void printsTheLayersTheirFeaturesAndTheBoundingBoxAnswer() throws Exception {
    File copy = new File(folder.getRoot(), "egypt.mdb");
    Files.copy(Paths.get(TerralibAccess.EGYPT.getPath()), copy.toPath());
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Autoflush sends each println straight into the buffer. The real stream is restored in
    // finally, even if main throws.
    System.setOut(new PrintStream(output, true));
    try {
      EgyptExample.main(new String[] {copy.getPath(), "32", "24", "33.5", "26"});
    } finally {
      System.setOut(out);
    }
    String printed = output.toString();
    assertTrue(printed.contains("Layers: [cities, regions]"));
    assertTrue(printed.contains("regions.3 [Sinai"));
    // Keeps only the text after the box header, so Cairo's line from the full cities listing
    // cannot count against the answer.
    String answer = printed.substring(printed.indexOf("inside"));
    assertTrue(answer.contains("cities.4 [Luxor") && !answer.contains("Cairo"));
  }
}
