/*
 * Builds a second instrument's service around the Settings root owner, with a temporary save
 * directory, and adds it to the start's global service. The tests check what happens at init, at
 * commit and at removal. Settings defines two number resources, LEVEL and MODE, each defaulting to
 * 1. The saver helper adds an extra store that owns MODE, so the default saver writes config.ttl
 * without MODE. Each test gets a new service, and the @After step takes it out of the global
 * service again.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.generate.java.CachingJavaConfigurationGenerator;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.schema.Label;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A second instrument's service, made the way the start makes the first one and added to the
 * start's global service: what happens at its init and at its commit, and its removal.
 */
public class InstrumentServiceTest
{
  /**
   * A second instrument id; LEVEL and MODE are resources under it.
   */
  static final InstrumentId OTHER = InstrumentIdFactory.load("Network:Station13");
  static final NmxField LEVEL = NmxFieldFactory.loadResource(OTHER + "/settings/level");
  static final NmxField MODE = NmxFieldFactory.loadResource(OTHER + "/settings/mode");
  static final NmxField TYPE_NUMBER = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/Number");

  /**
   * Synchronized so that callbacks from other threads can add to it safely.
   */
  private final List<String> m_calls = Collections.synchronizedList(new ArrayList<String>());
  private File m_directory;
  private InstrumentConfigServiceImpl<Settings> m_service;

  /** The second instrument's configuration: a group of two numbers, both 1 by default. */
  static class Settings implements ResourceOwnerFactory
  {
    public ResourceOwner createRootOwner()
    {
      // Root group named "settings" with a group type and a label. Its resources are added by the
      // overridden addResources.
      ResourceOwnerLocal<Settings> root = new ResourceOwnerLocal<Settings>(OTHER, getRootName(), NmxSchema.TYPE_GROUP, -1,
        new Label("Settings"))
      {
        protected void addResources(Settings factory)
        {
          for (NmxField resource : new NmxField[] { LEVEL, MODE })
          {
            // Each resource is a number with default 1; defaults given by providers or extra
            // stores can replace it.
            ConfigResource number = new ConfigResource(OTHER, resource, TYPE_NUMBER, true, new Label("Number"));
            number.setDefaultValue(NmxNumber.get(1));
            addConfigurableResource(number);
          }
        }
      };
      // The root is initialised with this factory before it is returned.
      root.init(true, this);
      return root;
    }

    public NmxField getRootName()
    {
      return NmxFieldFactory.loadResource("settings");
    }
  }

  @Before
  public void makeService() throws Exception
  {
    RunningProgram.url();
    // The temporary directory sits beside the program's directory, so config.ttl for this
    // instrument is written apart from the running one's.
    m_directory = Files.createTempDirectory(RunningProgram.directory().getParentFile().toPath(), "other").toFile();
    // The service is not in the global service yet; tests that need it there add it themselves.
    m_service = new InstrumentConfigServiceImpl<Settings>(OTHER, new CachingJavaConfigurationGenerator(new Settings()),
      new DefaultConfigSaver(m_directory, "config"), new NullViewGuru(OTHER));
  }

  @After
  public void removeService()
  {
    // Removal runs after every test, so a later test never finds OTHER in the global service.
    ConfigServiceFinder.getGlobal().removeConfigService(m_service);
  }

  @Test
  public void anAddedServiceIsReadyAfterInitAndGoneAfterRemoval() throws Exception
  {
    Recorder asynchronous = new Recorder();
    Recorder synchronous = new Recorder();
    m_service.addConfigEventListener(asynchronous);
    m_service.addSynchronousConfigEventListener(synchronous);
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    global.addConfigService(m_service);
    assertTrue(global.getInstruments().containsAll(Arrays.asList(MyInstrumentId.get(), OTHER)));
    // While the added service has not had init, the global service reports not ready.
    assertFalse(global.isReady());
    m_service.init();
    assertTrue(global.isReady());
    // Init sends one ready event: synchronously on the test thread and through ConfigNotifier for
    // the other listener.
    assertEquals(Arrays.asList(Thread.currentThread().getName() + " [ready]"), synchronous.calls);
    assertEquals(Arrays.asList("ConfigNotifier [ready]"), asynchronous.waitForCalls());
    assertEquals(OTHER, global.getInstrument(LEVEL));
    // After removal the instrument, its service and the lookup of its resources are all gone.
    global.removeConfigService(m_service);
    assertFalse(global.getInstruments().contains(OTHER));
    assertNull(ConfigServiceFinder.get(OTHER));
    assertNull(global.getInstrument(LEVEL));
  }

  /** An extra store holding MODE at 7, which reports saving MODE, with the reply if any. */
  private ConfigValueSaver saver(final ConfigResponse reply)
  {
    return new ConfigValueSaver()
    {
      public Map<NmxField, NmxField> loadData()
      {
        // The extra store supplies MODE = 7 when data is loaded at init.
        return Collections.singletonMap(MODE, (NmxField) NmxNumber.get(7));
      }

      public Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses)
      {
        // Records the MODE value it sees, adds the reply if one was given, and reports MODE as
        // saved by it.
        m_calls.add("saved " + rdf.getValue(MODE));
        if (reply != null)
          responses.add(reply);
        return Collections.singleton(MODE);
      }
    };
  }

  @Test
  public void defaultsAndExtraStoresAreLoadedAtInitAndTheStoresSaveFirstAtCommit() throws Exception
  {
    // A default provider sets LEVEL to 5, and the extra store sets MODE to 7, both at init.
    m_service.addDefaultValueProvider(() -> Collections.singletonMap(LEVEL, (NmxField) NmxNumber.get(5)));
    m_service.addConfigSaver(saver(null));
    m_service.init();
    assertEquals(NmxNumber.get(5), m_service.getValue(LEVEL));
    assertEquals(NmxNumber.get(7), m_service.getValue(MODE));
    assertTrue(m_service.isUsingDefaults());
    m_service.setValue(LEVEL, NmxNumber.get(6));
    m_service.setValue(MODE, NmxNumber.get(8));
    m_service.commit();
    // The extra store saw the applied MODE of 8. config.ttl holds LEVEL but not MODE, since the
    // store saved MODE.
    assertEquals(Arrays.asList("saved 8"), m_calls);
    String saved = new String(Files.readAllBytes(new File(m_directory, "config.ttl").toPath()));
    assertTrue(saved, saved.contains(LEVEL.toString()) && !saved.contains(MODE.toString()));
  }

  @Test
  public void anErrorFromAnExtraStoreStopsTheCommit() throws Exception
  {
    // An error response from the extra store for MODE at commit.
    ConfigResponse error = new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.COMMIT, MODE,
      "Number", "Store is full");
    m_service.addConfigSaver(saver(error));
    m_service.init();
    m_service.setValue(LEVEL, NmxNumber.get(6));
    try
    {
      m_service.commit();
      fail("The commit went through");
    }
    catch (CommitException e)
    {
      // The commit throws CommitException carrying the store's error as its first response.
      assertEquals(error, e.getConfigResponses().get(0));
    }
    // LEVEL stays uncommitted, and config.ttl is never written because the commit stopped at the
    // extra store.
    assertTrue(m_service.isUncommitted(LEVEL));
    assertFalse(new File(m_directory, "config.ttl").exists());
  }

  @Test
  public void theUserInterfaceIsReadyOnceEveryInitBehaviourIsAndTheGlobalCallReachesThem() throws Exception
  {
    // A one-element array so the anonymous behaviour can read a flag the test changes later.
    final boolean[] complete = { false };
    m_service.addInitBehaviour(new ConfigServiceInitBehaviour()
    {
      public boolean initAfterSystemStartupComplete(InstrumentConfigService service)
      {
        m_calls.add("init " + service.getInstrumentId());
        return complete[0];
      }

      public void configServiceShutdown()
      {
        m_calls.add("shutdown");
      }

      public boolean isInitAfterSystemStartupComplete(InstrumentConfigService service)
      {
        return complete[0];
      }
    });
    m_service.init();
    // The behaviour returns false on this first call, so the user interface monitor stays not
    // done.
    m_service.initAfterSystemStartupComplete();
    assertFalse(m_service.getUserInterfaceReadyMonitor().isDone());
    assertFalse(ConfigServiceFinder.getGlobal().isInitAfterSystemStartupComplete());
    complete[0] = true;
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    // The global call reaches the behaviour again, and since it now returns true both monitors
    // finish.
    global.initAfterSystemStartupComplete();
    assertTrue(m_service.getUserInterfaceReadyMonitor().isDone());
    assertTrue(global.getUserInterfaceReadyMonitor().isDone());
    assertTrue(global.isInitAfterSystemStartupComplete());
    ConfigServiceFinder.getGlobal().removeConfigService(m_service);
    // The behaviour was asked to init twice, and removal from the global service shut it down.
    assertEquals(Arrays.asList("init " + OTHER, "init " + OTHER, "shutdown"), m_calls);
  }
}
