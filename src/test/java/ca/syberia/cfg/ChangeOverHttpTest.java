/*
 * Tests the change side of the configuration HTTP interface: propose, accept, commit and upload,
 * the replies chosen by the Accept header, the files a commit writes, an older servlet and the
 * ConfigController facade. turtle builds the Turtle bytes of a one-value change, served reads a
 * value from the running program's data, and restore applies the old gain and proposes an empty
 * model so that no proposal is left pending. Most tests post to the running program; the commit
 * and old-servlet tests start a separate Java process with start, poll it until config/data
 * answers 200, and reach it through get and post on m_port.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.brdf.BinaryRdfReader;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.web.RdfHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The POST side of /config/*: propose, accept, commit and upload on the running program, the
 * replies by Accept header, the files a commit writes, the older servlet started by its own main,
 * and ConfigController's facade. Every value changed is set back.
 */
public class ChangeOverHttpTest
{
  private static final String ID = StartTest.ID;
  private static final NmxField GAIN = NmxFieldFactory.loadResource(ID + "/config/acquisition/gain");
  /**
   * Gain of another instrument; uploads are expected to map it onto this instrument's GAIN.
   */
  private static final NmxField OTHER_GAIN = NmxFieldFactory.loadResource("Other:Station09/config/acquisition/gain");
  private static final String TURTLE = RdfHttpClient.TYPE_TURTLE;
  private static final String BRDF = RdfHttpClient.TYPE_BRDF;

  private static byte[] turtle(NmxField resource, NmxField value) throws Exception
  {
    return new TurtleWriter(false).write(RunningProgram.change(resource, value));
  }

  private static NmxField served(NmxField resource) throws Exception
  {
    return RunningProgram.data().getValue(resource);
  }

  /** Sets the gain back and leaves no proposal pending. */
  private static void restore(NmxField gain) throws Exception
  {
    ConfigServiceFinder.getGlobal().apply(RunningProgram.change(GAIN, gain));
    // Proposing an empty model after the apply leaves no pending proposal for later tests.
    ConfigServiceFinder.getGlobal().propose(RdfModelFactory.load(1));
  }

  @Test
  public void proposeChecksABinaryRdfChangeAndChangesNothing() throws Exception
  {
    NmxField before = served(GAIN);
    try
    {
      byte[] body = new BinaryRdfWriter().write(RunningProgram.change(GAIN, NmxNumber.get(42)));
      // The proposal is a binary RDF body; it is answered with 200 but must leave the served value
      // unchanged.
      RunningProgram.Response proposed = RunningProgram.post("config/propose", BRDF, body, null);
      assertEquals(200, proposed.code);
      assertEquals(before, served(GAIN));
    }
    finally
    {
      restore(before);
    }
  }

  @Test
  public void invalidUnmodifiableAndUnknownProposalsChangeNothing() throws Exception
  {
    NmxField before = served(GAIN);
    // A gain of 420 is refused with 400 and a message naming the resource; the accept that follows
    // still answers 200.
    RunningProgram.Response invalid = RunningProgram.post("config/propose", TURTLE, turtle(GAIN, NmxNumber.get(420)), null);
    assertEquals(400, invalid.code);
    assertTrue(invalid.text(), invalid.text().contains("Gain: Invalid value"));
    assertEquals(200, RunningProgram.post("config/accept", null, null, null).code);
    // A change to the firmware resource is refused with 400 because the resource is not
    // modifiable.
    RunningProgram.Response fixed = RunningProgram.post("config/propose", TURTLE,
      turtle(NmxFieldFactory.loadResource(ID + "/config/acquisition/firmware"), NmxString.get("2.0")), null);
    assertEquals(400, fixed.code);
    assertTrue(fixed.text(), fixed.text().contains("Firmware version: Resource is not modifiable"));
    NmxField unknown = NmxFieldFactory.loadResource(ID + "/config/acquisition/unknown");
    // A resource the service does not know is proposed and accepted with 200 each, yet it is never
    // served, and the gain is untouched, so no restore is needed.
    assertEquals(200, RunningProgram.post("config/propose", TURTLE, turtle(unknown, NmxNumber.get(1)), null).code);
    assertEquals(200, RunningProgram.post("config/accept", null, null, null).code);
    assertNull(served(unknown));
    assertEquals(before, served(GAIN));
  }

  @Test
  public void acceptAppliesTheProposalInMemory() throws Exception
  {
    NmxField before = served(GAIN);
    try
    {
      RunningProgram.post("config/propose", TURTLE, turtle(GAIN, NmxNumber.get(37)), null);
      // Accepting applies the proposal in memory only and leaves the service uncommitted; restore
      // in finally undoes it.
      assertEquals(200, RunningProgram.post("config/accept", null, null, null).code);
      assertEquals(NmxNumber.get(37), served(GAIN));
      assertTrue(ConfigServiceFinder.getGlobal().isUncommitted());
    }
    finally
    {
      restore(before);
    }
  }

  @Test
  public void commitSavesTheFilesThatARestartLoads() throws Exception
  {
    // The separate program gets its own config directory, and its log goes to the directory's
    // parent.
    File directory = new File(Files.createTempDirectory("commit-test").toFile(), "config");
    Process program = start(ConfigServletApp.class, directory);
    try
    {
      // Two commits, 37 then 38, so that .previous holds the files of the first one and the
      // saver's current data holds the second.
      for (int gain : new int[] { 37, 38 })
      {
        post("config/propose", turtle(GAIN, NmxNumber.get(gain)));
        post("config/accept", null);
        RunningProgram.Response committed = post("config/commit", null);
        assertEquals("INFO from Configuration: Success.", committed.text());
      }
      for (String name : new String[] { "config.ttl", "config.brdf", "config-meta.brdf" })
        assertTrue(name, new File(directory, ".previous/" + name).isFile());
      assertEquals(NmxNumber.get(37), new TurtleReader(Files.readAllBytes(new File(directory, ".previous/config.ttl").toPath())).getTriples().getValue(GAIN));
      assertEquals(NmxNumber.get(38), new DefaultConfigSaver(directory, "config").loadData().get(GAIN));
    }
    finally
    {
      stop(program);
    }
    // A fresh process on the same directory must serve the committed 38.
    program = start(ConfigServletApp.class, directory);
    try
    {
      assertEquals(NmxNumber.get(38), new TurtleReader(get("config/data").body).getTriples().getValue(GAIN));
    }
    finally
    {
      stop(program);
    }
  }

  @Test
  public void uploadMapsAnotherInstrumentsConfigurationAndIsNotCommitted() throws Exception
  {
    NmxField before = served(GAIN);
    try
    {
      // A POST to config/ uploads another instrument's gain; it lands on GAIN but is left
      // uncommitted, so the saved file does not hold 33.
      RunningProgram.Response uploaded = RunningProgram.post("config/", TURTLE,
        turtle(OTHER_GAIN, NmxNumber.get(33)), null);
      assertEquals(200, uploaded.code);
      assertEquals("INFO from Configuration: Success.", uploaded.text());
      assertEquals(NmxNumber.get(33), served(GAIN));
      assertTrue(ConfigServiceFinder.getGlobal().isUncommitted());
      assertNotEquals(NmxNumber.get(33), new DefaultConfigSaver(RunningProgram.directory(), "config").loadData().get(GAIN));
    }
    finally
    {
      restore(before);
    }
  }

  private static byte[] multipart(String instrumentId, byte[] file) throws Exception
  {
    // Builds a multipart body with boundary B, an instrumentId field and a Turtle file part.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(("--B\r\nContent-Disposition: form-data; name=\"instrumentId\"\r\n\r\n" + instrumentId + "\r\n").getBytes());
    out.write("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.ttl\"\r\n\r\n".getBytes());
    out.write(file);
    out.write("\r\n--B--\r\n".getBytes());
    return out.toByteArray();
  }

  @Test
  public void multipartUploadGoesToTheNamedInstrument() throws Exception
  {
    NmxField before = served(GAIN);
    try
    {
      byte[] file = turtle(GAIN, NmxNumber.get(34));
      RunningProgram.Response other = RunningProgram.post("config/upload", "multipart/form-data; boundary=B", multipart("Other:Station09", file), null);
      // An upload naming an unknown instrument is refused with 400, and the same file sent with
      // this instrument's ID is applied.
      assertEquals(400, other.code);
      assertTrue(other.text(), other.text().contains("Unknown instrumentId to upload to: Other:Station09"));
      RunningProgram.Response mine = RunningProgram.post("config/upload", "multipart/form-data; boundary=B", multipart(ID, file), null);
      assertEquals(200, mine.code);
      assertEquals(NmxNumber.get(34), served(GAIN));
    }
    finally
    {
      restore(before);
    }
  }

  @Test
  public void unreadableUploadIsAnErrorResponse() throws Exception
  {
    NmxField before = served(GAIN);
    // A body that is not Turtle gives 400 with an apply error and leaves the gain as it was.
    RunningProgram.Response unreadable = RunningProgram.post("config/", TURTLE, "gain is 12".getBytes(), null);
    assertEquals(400, unreadable.code);
    assertTrue(unreadable.text(), unreadable.text().contains("ERROR during apply from Network Station01"));
    assertEquals(before, served(GAIN));
  }

  @Test
  public void responsesComeBackAsTriplesOfTheAcceptedType() throws Exception
  {
    byte[] invalid = turtle(GAIN, NmxNumber.get(420));
    // With an Accept type, even an invalid proposal answers 200 with its responses as RDF in that
    // type; each reply holds exactly one triple, the error on GAIN.
    RunningProgram.Response turtle = RunningProgram.post("config/propose", TURTLE, invalid, TURTLE);
    assertEquals(200, turtle.code);
    assertTrue(turtle.contentType.startsWith(TURTLE));
    RunningProgram.Response binary = RunningProgram.post("config/propose", TURTLE, invalid, BRDF);
    assertEquals(200, binary.code);
    assertEquals(BRDF, binary.contentType);
    for (RdfModel responses : new RdfModel[] { new TurtleReader(turtle.body).getTriples(),
      new BinaryRdfReader(new ByteArrayInputStream(binary.body)).getTriples() })
    {
      assertEquals(1, responses.size());
      assertEquals(NmxString.get("ERROR during apply from Gain: Invalid value \"420\""),
        responses.getObjectsWithSubjectPredicate(GAIN, NmxSchema.TERMS_ERROR).iterator().next());
    }
  }

  @Test
  public void failedCommitComesBackAsItsResponses() throws Exception
  {
    // An array so the anonymous saver can read the flag; the saver stays registered, so finally
    // clears the flag to stop it failing later commits.
    final boolean[] failing = { true };
    ConfigServiceFinder.get().addConfigSaver(new ConfigValueSaver()
    {
      public Map<NmxField, NmxField> loadData()
      {
        return Collections.emptyMap();
      }

      public Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses)
      {
        // While failing, each save adds one ERROR commit response from Archive.
        if (failing[0])
          responses.add(new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.COMMIT, null, "Archive", "Disk full"));
        return Collections.emptyList();
      }
    });
    try
    {
      // Without an Accept type the failed commit is 400 text; with Turtle accepted it is 200 with
      // the error as a triple.
      RunningProgram.Response text = RunningProgram.post("config/commit", null, null, null);
      assertEquals(400, text.code);
      assertTrue(text.text(), text.text().contains("ERROR during commit from Archive: Disk full"));
      RunningProgram.Response rdf = RunningProgram.post("config/commit", null, null, TURTLE);
      assertEquals(200, rdf.code);
      assertTrue(rdf.text(), rdf.text().contains("<" + NmxSchema.TERMS_ERROR + "> \"ERROR during commit from Archive: Disk full\""));
    }
    finally
    {
      failing[0] = false;
    }
  }

  @Test
  public void oldServletServesItsOwnJobs() throws Exception
  {
    File directory = new File(Files.createTempDirectory("old-servlet-test").toFile(), "config");
    Process program = start(ConfigServlet.class, directory);
    try
    {
      // The older servlet names its downloads by attachment: data, metadata, and a file named
      // after the instrument with an eight-digit and a six-digit stamp.
      assertEquals("attachment; filename=configData", get("config/").disposition);
      assertEquals("attachment; filename=configMetaData", get("config/?metadata=true").disposition);
      assertTrue(get("config/?Download").disposition.matches("attachment; filename=" + ID + "_\\d{8}_\\d{6}\\.cfg"));
      // An upload of the other instrument's gain lands on GAIN, and its commit saves 21 to the
      // directory.
      assertEquals(200, post("config/", turtle(OTHER_GAIN, NmxNumber.get(21))).code);
      assertEquals(NmxNumber.get(21), new TurtleReader(get("config/").body).getTriples().getValue(GAIN));
      assertEquals(200, post("config/commit", null).code);
      assertEquals(NmxNumber.get(21), new DefaultConfigSaver(directory, "config").loadData().get(GAIN));
    }
    finally
    {
      stop(program);
    }
  }

  @Test
  public void controllerTurnsFailuresIntoResponses() throws Exception
  {
    NmxField before = served(GAIN);
    try
    {
      // An empty model gives a no-changes error, a null ID with an invalid gain gives the gain's
      // error, and an upload through the controller is applied.
      ConfigResponseList empty = new ConfigController().doApply(ConfigController.GLOBAL_ID, RdfModelFactory.load(1));
      assertEquals("ERROR during apply: No changes to apply", empty.toString());
      ConfigResponseList invalid = new ConfigController().doApply(null, RunningProgram.change(GAIN, NmxNumber.get(420)));
      assertEquals("ERROR during apply from Gain: Invalid value \"420\"", invalid.toString());
      ConfigResponseList uploaded = new ConfigController().doUpload(null, new TurtleReader(turtle(GAIN, NmxNumber.get(35))));
      assertTrue(uploaded.isSuccess());
      assertEquals(NmxNumber.get(35), served(GAIN));
    }
    finally
    {
      restore(before);
    }
  }

  // Another program, started by a main in its own process: it installs its own global service.

  private int m_port;

  /**
   * A free port is found by binding port 0 and closing the socket, then passed with the directory
   * as system properties; the server is polled up to 600 times 100 ms apart, where an IOException
   * means it is not listening yet, and on timeout the process is stopped and the test fails.
   */
  private Process start(Class<?> main, File directory) throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      m_port = socket.getLocalPort();
    }
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
      System.getProperty("java.class.path"), "-Dconfig.port=" + m_port, "-Dconfig.dir=" + directory, main.getName())
      .redirectErrorStream(true).redirectOutput(new File(directory.getParentFile(), "log.txt")).start();
    for (int i = 0; i < 600; i++)
    {
      try
      {
        if (get("config/data").code == 200)
          return process;
      }
      catch (java.io.IOException notYet)
      {
        // not listening yet
      }
      Thread.sleep(100);
    }
    stop(process);
    throw new AssertionError(main + " did not start");
  }

  private static void stop(Process process) throws Exception
  {
    // Waiting for the process to end makes sure it has stopped before the same directory is
    // started again.
    process.destroy();
    process.waitFor();
  }

  private RunningProgram.Response get(String path) throws Exception
  {
    return RunningProgram.request(new URL("http://localhost:" + m_port + "/" + path), "GET", null, null, null);
  }

  private RunningProgram.Response post(String path, byte[] body) throws Exception
  {
    return RunningProgram.request(new URL("http://localhost:" + m_port + "/" + path), "POST", TURTLE, body, null);
  }
}
