/*
 * Runs a second copy of the program in a child JVM with its own temporary configuration directory
 * and instrument id, and reads the port it serves on from the child's output. HttpConfigGateway is
 * then tested against that copy: reading data and metadata, the propose, accept and commit round
 * trip, and mounting through ResourceOwnerProxy inside a local service. Two more tests use a local
 * HttpServer that answers in plain text and a port where nothing listens. s_remote and s_host are
 * set once and shared by all tests, so values committed by one test stay on the remote for the
 * others.
 */
package ca.syberia.cfg.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigServiceImpl;
import ca.syberia.cfg.NullViewGuru;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.RunningProgram;
import ca.syberia.cfg.generate.java.JavaConfigurationGenerator;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.schema.Label;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP gateway and the proxied instrument against a second instance of the program, started in
 * its own JVM on loopback with its own port, instrument id and configuration directory.
 */
public class HttpConfigGatewayTest
{
  static final InstrumentId REMOTE_ID = InstrumentIdFactory.load("Remote:Station11");
  /**
   * These initializers call remote(), which reads REMOTE_ID, so they must stay below its
   * declaration.
   */
  static final NmxField ADDRESS = remote("config/network/address");
  static final NmxField PORT = remote("config/network/port");
  static final NmxField GAIN = remote("config/acquisition/gain");

  private static Process s_remote;
  private static String s_host;

  @BeforeClass
  public static void startRemoteInstance() throws Exception
  {
    RunningProgram.url();
    // A fresh temporary directory holds both the child's configuration and its output, keeping
    // them apart from the local instance.
    File directory = Files.createTempDirectory("remote-config").toFile();
    File output = new File(directory, "output.txt");
    // The child uses this JVM's java binary and class path, with stderr merged into the output
    // file. Port 0 and the line read below let the child choose its port and report it.
    s_remote = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "-Dconfig.port=0", "-Dconfig.instrumentId=" + REMOTE_ID, "-Dconfig.dir=" + new File(directory, "config"),
      "ca.syberia.cfg.ConfigServletApp").redirectErrorStream(true).redirectOutput(output).start();
    // Polls every 100 ms, up to 600 times (about 60 seconds), and stops early once the port is
    // found or the child has exited.
    for (int i = 0; i < 600 && s_host == null && s_remote.isAlive(); i++)
    {
      Thread.sleep(100);
      // The whole file is read again on each pass. substring(29) drops the 29-character prefix, so
      // "Configuration served on port 41234" gives "41234".
      for (String line : Files.readAllLines(output.toPath()))
        if (line.startsWith("Configuration served on port "))
          s_host = "http://localhost:" + line.substring(29).trim() + "/";
    }
    // Null here means the wait timed out or the child exited without reporting a port.
    assertNotNull(s_host);
  }

  @AfterClass
  public static void stopRemoteInstance() throws Exception
  {
    // waitFor makes sure the child has really ended after destroy.
    s_remote.destroy();
    s_remote.waitFor();
  }

  @Test
  public void dataAndMetadataAreTheRemoteInstrumentsModel() throws Exception
  {
    HttpConfigGateway gateway = new HttpConfigGateway("Remote", s_host, REMOTE_ID.toString());
    assertEquals(NmxString.get("192.168.1.10"), gateway.getData().getValue(ADDRESS));
    NmxRdfModel metadata = gateway.getMetadata();
    assertEquals(PredefinedTokens.NMX_TYPE_IPADDRESS, metadata.getType(ADDRESS));
    // The metadata keeps the type but carries no value.
    assertNull(metadata.getValue(ADDRESS));
    // the views and the channel template are the instrument's too, though no part of its root
    assertTrue(metadata.containsSubject(remote("config/network/view")));
    assertTrue(metadata.containsSubject(remote("config/channel")));
  }

  @Test
  public void proposeAcceptAndCommitChangeTheRemoteInstrument() throws Exception
  {
    HttpConfigGateway gateway = new HttpConfigGateway("Remote", s_host, REMOTE_ID.toString());
    ConfigResponseList responses = new ConfigResponseList();
    // Returns true even though 500 is refused; the refusal comes back as a single ERROR response
    // for the gain.
    assertTrue(gateway.propose(RunningProgram.change(GAIN, NmxNumber.get(500)), responses));
    assertEquals(1, responses.size());
    assertEquals(ConfigResponse.MessageType.ERROR, responses.get(0).getType());
    assertEquals(GAIN, responses.get(0).getUri());

    // A fresh list, so the single response counted below is the commit's INFO. The propose and
    // accept add nothing to it.
    responses = new ConfigResponseList();
    assertTrue(gateway.propose(RunningProgram.change(GAIN, NmxNumber.get(20)), responses));
    assertTrue(gateway.accept(responses));
    assertTrue(gateway.commit(responses));
    assertEquals(1, responses.size());
    assertEquals(ConfigResponse.MessageType.INFO, responses.get(0).getType());
    assertEquals(ConfigResponse.ActivityType.COMMIT, responses.get(0).getActivityType());
    assertEquals(NmxNumber.get(20), gateway.getData().getValue(GAIN));
  }

  @Test
  public void repliesThatAreNoRdfBecomeErrorResponses() throws Exception
  {
    // A one-element array lets the handler lambda count requests, since local variables it
    // captures must be effectively final.
    final int[] requests = new int[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      requests[0]++;
      String path = exchange.getRequestURI().getPath();
      // A propose gets 503 with "Busy", a commit gets 200 with "Committed", and anything else gets
      // 500. Length -1 tells HttpServer to send no body.
      byte[] body = (path.endsWith("/propose") ? "Busy" : path.endsWith("/commit") ? "Committed" : "").getBytes();
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(path.endsWith("/propose") ? 503 : path.endsWith("/commit") ? 200 : 500,
        body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      HttpConfigGateway gateway = new HttpConfigGateway("Busy", "http://localhost:" + server.getAddress().getPort() + "/", REMOTE_ID.toString());
      ConfigResponseList responses = new ConfigResponseList();
      // False because the reply to propose was not RDF. The test expects one propose to make three
      // requests.
      assertFalse(gateway.propose(RunningProgram.change(GAIN, NmxNumber.get(30)), responses));
      assertEquals(3, requests[0]);
      assertFalse(gateway.accept(responses));
      assertTrue(gateway.commit(responses));
      // Each reply that is not RDF becomes an ERROR response. Its message is the body, or the
      // status line when the body is empty. This holds even for the 200 commit, though commit
      // still returns true.
      assertEquals(3, responses.size());
      assertEquals("Busy", responses.get(0).getMessage());
      assertEquals("500 Internal Server Error", responses.get(1).getMessage());
      assertEquals("Committed", responses.get(2).getMessage());
      for (ConfigResponse response : responses)
        assertEquals(ConfigResponse.MessageType.ERROR, response.getType());
      try
      {
        gateway.getData();
        fail();
      }
      catch (IOException e)
      {
        // getData does not turn the failure into a response; it throws an IOException that names
        // status 500.
        assertTrue(e.getMessage(), e.getMessage().contains("status is 500"));
      }
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void proxyMirrorsTheRemoteInstrumentInTheLocalTree() throws Exception
  {
    final HttpConfigGateway gateway = new HttpConfigGateway("Remote", s_host, REMOTE_ID.toString());
    NullViewGuru viewGuru = new NullViewGuru(REMOTE_ID);
    // A local service whose root group "mirror" holds one ResourceOwnerProxy for the remote's
    // "config" group, saving to its own temporary directory. Through it the remote resources
    // appear in the local registry and RDF.
    InstrumentConfigServiceImpl<ResourceOwnerFactory> service = new InstrumentConfigServiceImpl<ResourceOwnerFactory>(REMOTE_ID,
      new JavaConfigurationGenerator(new ResourceOwnerFactory()
      {
        public ResourceOwner createRootOwner()
        {
          ResourceOwnerLocal<ResourceOwnerFactory> root = new ResourceOwnerLocal<ResourceOwnerFactory>(REMOTE_ID, getRootName(),
            NmxSchema.TYPE_GROUP, -1, new Label("Mirror"))
          {
            protected void addResources(ResourceOwnerFactory factory)
            {
              addResourceGroup(new ResourceOwnerProxy(REMOTE_ID, NmxFieldFactory.loadResource("config"), gateway));
            }
          };
          root.init(false, this);
          return root;
        }

        public NmxField getRootName()
        {
          return NmxFieldFactory.loadResource("mirror");
        }
      }), new DefaultConfigSaver(Files.createTempDirectory("mirror-config").toFile(), "config"), viewGuru);
    service.init();
    try
    {
      assertTrue(service.getResourceRegistry().contains(PORT));
      assertEquals(NmxNumber.get(5000), service.getRdf().getValue(PORT));
      // The remote's configuration view becomes a part of the local entry point.
      assertTrue(service.getRdf().getParts(viewGuru.getEntryPoint()).contains(remote("config/view")));

      // Propose, accept and commit on the local service reach the remote through the gateway;
      // reading back through the gateway confirms the commit.
      service.propose(RunningProgram.change(PORT, NmxNumber.get(6000)));
      service.accept();
      service.commit();
      assertEquals(NmxNumber.get(6000), gateway.getData().getValue(PORT));
    }
    finally
    {
      // Takes the service out of the global finder even when an assertion failed.
      ConfigServiceFinder.getGlobal().removeConfigService(service);
    }
  }

  @Test
  public void proxyOfAnUnreachableInstanceAddsNoViews() throws Exception
  {
    // Opening and closing a server socket yields a port where nothing listens.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    ResourceOwnerProxy proxy = new ResourceOwnerProxy(REMOTE_ID, NmxFieldFactory.loadResource("config"),
      new HttpConfigGateway("Down", "http://localhost:" + closed.getLocalPort() + "/", REMOTE_ID.toString()));
    ResourceInfo rdf = new ResourceInfo();
    proxy.addRdf(rdf, null);
    proxy.addViewRdf(rdf, new NullViewGuru(REMOTE_ID), null);
    // With the instance unreachable, the proxy adds neither data triples nor view triples.
    assertTrue(rdf.isEmpty());
  }

  @Test
  public void apolloFactoryBuildsWorkingClients() throws Exception
  {
    // Same remote, but the gateway's clients come from HttpConfigApolloClientFactory. The refused
    // address proposal still returns a response for ADDRESS.
    HttpConfigGateway gateway = new HttpConfigGateway("Remote", s_host, REMOTE_ID.toString(), new HttpConfigApolloClientFactory());
    assertEquals(NmxString.get("192.168.1.10"), gateway.getData().getValue(ADDRESS));
    ConfigResponseList responses = new ConfigResponseList();
    assertTrue(gateway.propose(RunningProgram.change(ADDRESS, NmxString.get("300.1.1.1")), responses));
    assertEquals(ADDRESS, responses.get(0).getUri());
  }

  static NmxField remote(String path)
  {
    return NmxFieldFactory.loadResource(REMOTE_ID + "/" + path);
  }
}
