/*
 * Exercises the Validation sketch end to end and a few of its helpers directly. start() copies
 * example/ into a fresh temporary archive folder, launches the sketch on that copy and waits for
 * frames to be drawn. keys and click then post input events that pick a mode, a text and a
 * manuscript. report waits for the sketch to exit and reads the HTML it wrote under reports/. The
 * last four tests build a bare Validation, or start the sketch, to check URN parsing, image URLs,
 * tag nesting and authority lookups without reading a report.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.data.XML;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ValidationTest {
  /**
   * TemporaryFolder gives each test its own folder and deletes it afterwards, so a report left by
   * one test can never satisfy another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Set by start() and read by report(), so report only works in a test that called start() first.
   */
  Path archive;

  @BeforeClass
  public static void useStandInAuthorityLists() {
    // The path is made absolute from the JVM's working directory and set once, before any test
    // runs.
    System.setProperty("authlists", new File("stubs/authlists").getAbsolutePath());
  }

  // The program as its main starts it; only System.exit is kept from ending the test JVM.
  static class Run extends Validation {
    /**
     * Counted down by exitActual and awaited by report, which gives it at most 30 seconds.
     */
    final CountDownLatch exited = new CountDownLatch(1);

    /**
     * PApplet's exitActual ends the JVM with System.exit; counting down instead keeps the test
     * runner alive and tells report that the sketch has finished.
     */
    public void exitActual() {
      exited.countDown();
    }
  }

  // Starts the sketch in a copy of example/ and waits until its mode buttons are on screen.
  Run start() throws Exception {
    archive = tmp.newFolder("archive").toPath();
    Path example = Paths.get("example");
    // Files.walk yields a directory before its contents, so createDirectories always runs before
    // files are copied into it. The try closes the stream.
    try (Stream<Path> files = Files.walk(example)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        // Maps example/x/y onto archive/x/y by taking the path relative to example.
        Path to = archive.resolve(example.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(to);
        else Files.copy(f, to);
      }
    }
    Run app = new Run();
    // ARGS_SKETCH_FOLDER points the sketch at the copy, so the reports it writes land in
    // archive/reports and not in example/.
    PApplet.runSketch(new String[] { PApplet.ARGS_SKETCH_FOLDER + "=" + archive, "Validation" }, app);
    frames(app, 3);
    return app;
  }

  static void frames(Run app, int n) throws InterruptedException {
    int until = app.frameCount + n;
    // Polls every 10 ms, at most 3000 times, which is about 30 seconds. For example, with
    // frameCount 5 and n 3 it waits until frameCount reaches 8.
    for (int i = 0; i < 3000 && app.frameCount < until; i++) Thread.sleep(10);
    assertTrue("the sketch draws", app.frameCount >= until);
  }

  static void keys(Run app, String keys) {
    for (char c : keys.toCharArray()) {
      // postEvent queues the event, and the sketch handles it on its own thread between frames,
      // not during this call. Every key is sent as a PRESS with keyCode 0.
      app.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, 0));
    }
  }

  static void click(Run app, int x, int y) throws InterruptedException {
    // The move comes first, followed by three frames, so the sketch already holds the pointer
    // position when the left-button press arrives.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, 0, 0));
    frames(app, 3);
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
  }

  // The report that the run wrote, once the program has opened it and exited.
  String report(Run app, String name) throws Exception {
    assertTrue("the program exits after opening its report", app.exited.await(30, TimeUnit.SECONDS));
    // The file is decoded as UTF-8 so that Greek text in the report compares correctly with the
    // literals below.
    return new String(Files.readAllBytes(archive.resolve("reports/" + name)), "UTF-8");
  }

  static String image(String region, int width) {
    return "src='http://www.homermultitext.org/iipsrv?OBJ=IIP,1.0&FIF=/project/homer/pyramidal/deepzoom/hmt/"
      + region.replace("@", ".tif&RGN=") + "&WID=" + width + "&CVT=JPEG'";
  }

  @Test
  public void startShowsTheFourModeButtons() throws Exception {
    Run app = start();
    StringBuilder texts = new StringBuilder();
    // Assumes every gui object is a TextButton; any other kind makes the cast throw.
    for (Object o : app.gui.objects) texts.append(((Validation.TextButton) o).text).append(';');
    assertEquals("Paleography (p);XML Markup (x);Indexing (i);Markers (m);", texts.toString());
    // The sketch is exited here because no report is read in this test; Run's exitActual keeps the
    // JVM running.
    app.exit();
  }

  @Test
  public void mouseChoosesIndexingOfTheVenetusBMaintext() throws Exception {
    Run app = start();
    click(app, 450, 55); // Indexing
    click(app, 510, 55); // Maintext
    click(app, 410, 55); // Venetus B
    String html = report(app, "dsevb.html");
    assertTrue(html.contains("<h1>Index for maintext of <em>Venetus B</em></h1>"));
    assertTrue(html.contains("<td>1.1</td><td><img class='img-responsive' "
      + image("vbbifolio/v1/vb_128v129r@0.5,0.1,0.4,0.05", 1000) + "></td><td>urn:cite2:hmt:msb.v1:128v</td>"));
    assertTrue(html.contains("<td>A Cite2Urn or CTS Urn should always consist of 5 parts, this one consists of 4 parts: urn:cite2:hmt:msb.v1.128v</td>"));
  }

  @Test
  public void paleographyOfUpsilonScholiaByHotkeys() throws Exception {
    Run app = start();
    // The three hotkeys make the same choice of mode, text and manuscript that the three clicks
    // above make with the mouse.
    keys(app, "psu");
    String html = report(app, "paleoE3_scholia.html");
    assertTrue(html.contains("<tr><td>es1</td><td>α</td><td><img class='img-responsive' "
      + image("e3bifolio/v1/E3_132v133r@0.61,0.11,0.01,0.02", 50) + "></td><td>alpha with a hook</td></tr>"));
    assertTrue(html.contains("<td>es2</td><td>ε</td>"));
    assertFalse("a line of five parts is skipped", html.contains("es3"));
    assertTrue(html.contains("<td>es5</td><td>ω</td><td>A Cite2Urn or CTS Urn should always have a namespace of 'cite2' or 'cts' > cite</td>"));
  }

  @Test
  public void markupOfVenetusBScholiaResolvesNamesAndReportsXmlErrors() throws Exception {
    Run app = start();
    keys(app, "xsv");
    String html = report(app, "markupvb_scholia.html");
    assertTrue(html.contains("<tr><td>Ἀγαμέμνων</td><td>urn:cite2:hmt:pers.v1:pers22</td><td>Agamemnon</td><td>son of Atreus, king of Mycenae</td></tr>"));
    assertTrue(html.contains("<tr><td>Σπάρτῃ</td><td>urn:cite2:hmt:place.v1:place2</td><td><span class='text-danger bg-danger'>Not Resolved</span></td>"));
    assertTrue(html.contains("<td><a target='_blank' href='http://pleiades.stoa.org/places/550595'>Troy</a></td><td>city in the Troad</td>"));
    assertTrue(html.contains("<tr><td>Ἀχαιοί</td><td>urn:cite2:hmt:place.v1:place96</td><td>Achaea</td>"));
    assertTrue(html.contains("<td><code>/text/body/div/p/unclear/w</code></td><td>Incorrect Hierarchy (invalid nesting) : <code>w</code></td>"));
    assertTrue(html.contains("<td><code>/text/body/div/p/hi</code></td><td>Illegal tag: <code>hi</code></td>"));
    assertTrue("a name without n", html.contains("<tr><td>Πάτροκλος</td><td></td><td><span class='text-danger bg-danger'>Not Resolved</span></td>"));
    assertFalse("figDesc is allowed", html.contains("figdesc"));
  }

  @Test
  public void markersOfVenetusBSkipTheTargetAndLookUpScholia() throws Exception {
    Run app = start();
    keys(app, "m");
    frames(app, 3);
    // A single key is enough to reach stage 2; the second key then chooses the manuscript.
    assertEquals("the target step is skipped", 2, app.screen.stage);
    keys(app, "b");
    String html = report(app, "scholion-markersvb.html");
    assertTrue(html.contains("<tr><td>α</td><td><img class='img-responsive' " + image("vbbifolio/v1/vb_128v129r@0.48,0.1,0.02,0.02", 100)
      + "></td><td>μῆνιν<sup>1.1</sup></td><td><img class='img-responsive' " + image("vbbifolio/v1/vb_128v129r@0.05,0.1,0.3,0.1", 300) + "></td></tr>"));
    assertTrue(html.contains("Unindexed scholion (urn:cts:greekLit:tlg5026.msB.hmt:1.9)"));
    assertTrue(html.contains("Malformed scholion URN (urn:cts:greekLit:tlg5026.msB.hmt.1.4)"));
  }

  @Test
  public void urnParsing() {
    Validation v = new Validation();
    // URN is an inner class, so it needs an enclosing Validation. The asserts show the collection
    // coming back lower-cased.
    Validation.URN text = v.new URN("urn:cts:greekLit:tlg0012.tlg001.msB:1.1@μῆνιν");
    assertTrue(text.valid);
    assertEquals("cts", text.namespace);
    assertEquals("hmt", text.project);
    assertEquals("tlg0012.tlg001.msb", text.collection);
    assertEquals("μῆνιν", text.modifier);
    assertEquals("1.1", text.getObjectWithoutModifier());
    assertNull(v.new URN("urn:cite2:hmt:msB.v1:128v").modifier);
    // The second colon inside the modifier "@0.1:0.2" splits the string into six parts instead of
    // five.
    assertEquals("A Cite2Urn or CTS Urn should always consist of 5 parts, this one consists of 6 parts: urn:cite2:hmt:vb.v1:a@0.1:0.2",
      v.new URN("urn:cite2:hmt:vb.v1:a@0.1:0.2").error);
    assertEquals("A Cite2Urn or CTS Urn should always start with 'urn'", v.new URN("uri:cite2:hmt:vb.v1:a").error);
    assertEquals("A Cite2Urn or CTSUrn in this project should always have a project definition of 'hmt' or 'greekLit' >latinlit",
      v.new URN("urn:cts:latinLit:phi0690.phi003:1.1").error);
  }

  @Test
  public void imageUrlsFromUrns() {
    Validation v = new Validation();
    // A URN without "@" gives an empty RGN value, and its collection is lower-cased in the path.
    assertTrue(v.getImageFromUrn(v.new URN("urn:cite2:hmt:msB.v1:128v"), 300).contains("/msb/v1/128v.tif&RGN=&WID=300&"));
    // Only four parts, so no URL is built and an empty string is returned.
    assertEquals("", v.getImageFromUrn(v.new URN("urn:cite2:hmt:msB.v1"), 300));
  }

  @Test
  public void tagLevelsAndNesting() throws Exception {
    Validation v = new Validation();
    // The levels must be loaded before checkTagLevel can compare them.
    v.loadLevels();
    // The tree has a w under the root, a w nested in a w next to a p, and a w inside unclear. Each
    // case below picks one of these.
    XML root = XML.parse("<text><w>a</w><w><w>b</w><p>c</p></w><unclear><w>d</w></unclear></text>");
    assertTrue("a level-F root has no parent to ask", v.checkTagLevel(root));
    XML[] children = root.getChildren();
    assertTrue("a lower level inside a higher one", v.checkTagLevel(children[0]));
    assertFalse("the same level inside itself", v.checkTagLevel(children[1].getChild(0)));
    assertTrue("level F goes anywhere", v.checkTagLevel(children[1].getChild(1)));
    assertFalse("a higher level inside a lower one", v.checkTagLevel(children[2].getChild(0)));
  }

  @Test
  public void personsAndPlacesResolveWhateverTheCase() throws Exception {
    Run v = start();
    // Upper-case URNs still resolve, so the lookup ignores case; an unknown id gives null, not an
    // exception.
    assertEquals("Agamemnon", v.persons.find("URN:CITE2:HMT:PERS.V1:PERS22").label);
    assertEquals("Argos", v.places.find("URN:CITE2:HMT:PLACE.V1:PLACE15").label);
    assertNull(v.persons.find("urn:cite2:hmt:pers.v1:pers99"));
    v.exit();
  }
}
