/*
 * Tests the start-up cache and the savers by starting the instrument's service with
 * startProgramsService, committing gain values and starting again on the same directory. commit
 * sets the gain, commits and waits for notifications. restartWithoutCache deletes .cache first, so
 * the values must come from the saver's files. breakAndRestart overwrites a saved file with broken
 * content and checks the recovery. Each start replaces the program's registered service, so it is
 * kept before each test and registered again after it.
 */
package ca.syberia.cfg;

import static ca.syberia.cfg.TestInstrument.startProgramsService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.saver.CombinedConfigSaver;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.cfg.saver.RootlessDataConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.util.files.FileHelper;
import ca.syberia.web.RdfHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start-up cache and the savers. Each test starts the instrument's service as the program's
 * start does, with the saver under test in a fresh directory; that service stands in for the
 * program's own one until the test ends. A restart is a new service on the same directory.
 */
public class CacheAndSaverTest
{
  private static final InstrumentId ID = InstrumentIdFactory.load(StartTest.ID);
  /**
   * GAIN_NAME is the name without the instrument prefix, and GAIN is the full resource under
   * StartTest.ID; the rootless test needs both.
   */
  private static final NmxField GAIN_NAME = NmxFieldFactory.loadResource("config/acquisition/gain");
  private static final NmxField GAIN = NmxFieldFactory.loadResource(StartTest.ID + "/" + GAIN_NAME);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private InstrumentConfigService m_programsService;

  @Before
  public void keepTheProgramsService() throws Exception
  {
    RunningProgram.url();
    // The running program's service is kept here so that @After can put it back in the finder.
    m_programsService = ConfigServiceFinder.get(ID);
  }

  @After
  public void restoreTheProgramsService()
  {
    ConfigServiceFinder.getGlobal().addConfigService(m_programsService);
  }

  /** A restart that finds no start-up cache, so the values come through the saver. */
  private static InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> restartWithoutCache(ConfigSaver saver)
  {
    // The cache is deleted before the start, so nothing loaded can come from it.
    FileHelper.deleteFile(new File(saver.getDirectory(), ".cache"));
    return startProgramsService(saver);
  }

  private static ConfigResponseList commit(InstrumentConfigService service, int gain) throws Exception
  {
    service.setValue(GAIN, NmxNumber.get(gain));
    ConfigResponseList responses = service.commit();
    // The helper fails unless every notification is delivered within 5000 ms, and it returns the
    // commit's responses for the caller to check.
    assertTrue(ConfigServiceFinder.getGlobal().waitForAllNotifications(5000));
    return responses;
  }

  @Test
  public void aCommitIsCachedAndARestartFromTheCacheRegistersTheResourcesAndAnApplyClearsIt() throws Exception
  {
    File directory = folder.getRoot();
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> fresh = startProgramsService(new DefaultConfigSaver(directory, "config"));
    commit(fresh, 42);
    // The commit leaves two cache files named after the instrument ID under .cache.
    File model = new File(directory, ".cache/" + ID + "_javaConfig.srdf");
    File names = new File(directory, ".cache/" + ID + "_nameToResource.cache");
    assertTrue(model.exists() && names.exists());

    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> restarted = startProgramsService(new DefaultConfigSaver(directory, "config"));
    // A second start on the same directory must load from the cache and come back with the
    // committed value, the name lookup, the same registered resources, the root it owns and the
    // finder's mapping of that root to ID.
    assertTrue(restarted.isLoadedWithCache());
    assertEquals(NmxNumber.get(42), restarted.getValue(GAIN));
    assertEquals(GAIN, restarted.getResourceByName(GAIN_NAME));
    assertEquals(fresh.getResourceRegistry().getAllResources(), restarted.getResourceRegistry().getAllResources());
    NmxField root = restarted.getRoot();
    assertTrue(restarted.isOwnerOf(root));
    assertEquals(ID, ConfigServiceFinder.getGlobal().getInstrument(root));

    // A value change alone, without a commit, must remove both cache files once its notifications
    // are delivered.
    restarted.setValue(GAIN, NmxNumber.get(43));
    assertTrue(ConfigServiceFinder.getGlobal().waitForAllNotifications(5000));
    assertFalse(model.exists() || names.exists());
  }

  @Test
  public void aCacheOlderThanTheConfigurationOrBrokenIsNotLoaded() throws Exception
  {
    File directory = folder.getRoot();
    commit(startProgramsService(new DefaultConfigSaver(directory, "config")), 42);
    File model = new File(directory, ".cache/" + ID + "_javaConfig.srdf");
    // The cache is made 1000 ms older than config.brdf; such a stale cache is not loaded, and the
    // value 42 still comes from the saver.
    assertTrue(model.setLastModified(new File(directory, "config.brdf").lastModified() - 1000));
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> stale = startProgramsService(new DefaultConfigSaver(directory, "config"));
    assertFalse(stale.isLoadedWithCache());
    assertEquals(NmxNumber.get(42), stale.getValue(GAIN));

    // A cache that cannot be read is not loaded and is deleted, and the value still comes from the
    // saver.
    Files.write(model.toPath(), "broken".getBytes());
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> broken = startProgramsService(new DefaultConfigSaver(directory, "config"));
    assertFalse(broken.isLoadedWithCache());
    assertFalse(model.exists());
    assertEquals(NmxNumber.get(42), broken.getValue(GAIN));
  }

  @Test
  public void rootlessSaverReadsAFileWithoutPrefixAsThisInstrumentsAndSavesWithoutIt() throws Exception
  {
    File directory = folder.getRoot();
    File turtle = new File(directory, "config.ttl");
    // A single Turtle triple whose subject has no instrument prefix and whose value is an xsd:int
    // literal.
    Files.write(turtle.toPath(), ("<" + GAIN_NAME + "> <" + PredefinedTokens.RDF_VALUE
      + "> \"42\"^^<http://www.w3.org/2001/XMLSchema#int> .\n").getBytes());
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> service = startProgramsService(new RootlessDataConfigSaver(directory, "config"));
    assertEquals(NmxNumber.get(42), service.getValue(GAIN));

    commit(service, 43);
    RdfModel saved = new TurtleReader(Files.readAllBytes(turtle.toPath())).getTriples();
    // The saved file keeps the name without a prefix, so nothing is stored under the full
    // resource.
    assertEquals(NmxNumber.get(43), saved.getValue(GAIN_NAME));
    assertNull(saved.getValue(GAIN));
  }

  @Test
  public void combinedSaverKeepsDataAndMetadataInOneFileOfTheGivenMediaType() throws Exception
  {
    for (String mediaType : new String[] { RdfHttpClient.TYPE_TURTLE, RdfHttpClient.TYPE_BRDF })
    {
      // Each media type gets a fresh folder so the two runs cannot read each other's files.
      File directory = folder.newFolder();
      commit(startProgramsService(new CombinedConfigSaver(directory, "config", NmxString.get(mediaType))), 42);
      File file = new File(directory, "config" + RdfReaderWriterFactory.getFileExtension(mediaType));
      RdfModel saved = RdfReaderWriterFactory.getReader(mediaType, Files.readAllBytes(file.toPath())).getTriples();
      assertEquals(NmxNumber.get(42), saved.getValue(GAIN));
      // The same file also carries metadata, shown by the gain's rdf:type.
      assertEquals(DefaultResourceOwnerFactory.TYPE_GAIN,
        saved.getObjectsWithSubjectPredicate(GAIN, RdfSchema.RDF_TYPE).iterator().next());

      // A restart without the cache must read the 42 back from the combined file.
      assertEquals(NmxNumber.get(42),
        restartWithoutCache(new CombinedConfigSaver(directory, "config", NmxString.get(mediaType))).getValue(GAIN));
    }
  }

  @Test
  public void combinedSaverRecoversAnEmptyOrBrokenFileAndReportsAFailedSave() throws Exception
  {
    NmxString turtle = NmxString.get(RdfHttpClient.TYPE_TURTLE);
    for (String broken : new String[] { "", "<broken" })
    {
      InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> restarted =
        breakAndRestart(directory -> new CombinedConfigSaver(directory, "config", turtle), "config.ttl", broken);
      File file = new File(restarted.getSaver().getDirectory(), "config.ttl");
      // Replacing the recovered file with a directory of the same name makes the next save fail,
      // and the commit's first response must be an ERROR.
      assertTrue(file.delete() && file.mkdir());
      assertEquals(ConfigResponse.MessageType.ERROR, commit(restarted, 44).get(0).getType());
    }
  }

  @Test
  public void nullSaverRunsOnDefaultsAndKeepsNothing() throws Exception
  {
    // Records whether the default directory already existed, so that finally deletes it only when
    // this test created it.
    boolean existed = ConfigSaver.DEFAULT_DIRECTORY.exists();
    try
    {
      InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> service = startProgramsService(new NullConfigSaver());
      assertTrue(service.isUsingDefaults());
      // With a null saver a commit gives no responses at all, and a restart is back on the default
      // gain of 10.
      assertTrue(commit(service, 42).isEmpty());
      InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> restarted = startProgramsService(new NullConfigSaver());
      assertTrue(restarted.isUsingDefaults());
      assertEquals(NmxNumber.get(10), restarted.getValue(GAIN));
    }
    finally
    {
      // the service keeps its start-up caches under the saver's directory, relative to the working directory
      if (!existed)
        FileHelper.deleteFile(ConfigSaver.DEFAULT_DIRECTORY);
    }
  }

  @Test
  public void defaultSaverMovesAnEmptyOrBrokenFileToCorruptedAndUsesThePrevious() throws Exception
  {
    // Covers an empty Turtle file and a broken binary file.
    breakAndRestart(directory -> new DefaultConfigSaver(directory, "config"), "config.ttl", "");
    breakAndRestart(directory -> new DefaultConfigSaver(directory, "config"), "config.brdf", "broken");
  }

  @Test
  public void theStartUpCacheOfABrokenConfigurationDoesNotOutliveItsRecovery() throws Exception
  {
    File directory = folder.getRoot();
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> service = startProgramsService(new DefaultConfigSaver(directory, "config"));
    commit(service, 42);
    commit(service, 43);
    // in time: the previous files (42), then the cache of 43, then the broken file
    long now = System.currentTimeMillis();
    // The previous files are set 3000 ms back and the cache of 43 2000 ms back, then config.brdf
    // is broken now, so the broken file is the newest; both starts must give 42, and the second
    // one shows the cache of 43 was not used after recovery.
    for (File previous : new File(directory, ".previous").listFiles())
      assertTrue(previous.setLastModified(now - 3000));
    assertTrue(new File(directory, ".cache/" + ID + "_javaConfig.srdf").setLastModified(now - 2000));
    Files.write(new File(directory, "config.brdf").toPath(), "broken".getBytes());
    assertEquals(NmxNumber.get(42), startProgramsService(new DefaultConfigSaver(directory, "config")).getValue(GAIN));
    assertEquals(NmxNumber.get(42), startProgramsService(new DefaultConfigSaver(directory, "config")).getValue(GAIN));
  }

  /**
   * Commits two values with a saver in a new directory, writes the broken content over the named
   * saved file and restarts: the broken file is kept in .corrupted and the first value is back.
   */
  private InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> breakAndRestart(Function<File, ConfigSaver> saver,
    String fileName, String broken) throws Exception
  {
    File directory = folder.newFolder();
    // The saver is a function of the directory so that the same kind of saver can be built twice
    // on one directory, once for the first start and once for the restart.
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> service = startProgramsService(saver.apply(directory));
    commit(service, 42);
    commit(service, 43);
    Files.write(new File(directory, fileName).toPath(), broken.getBytes());
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> restarted = restartWithoutCache(saver.apply(directory));
    assertEquals(NmxNumber.get(42), restarted.getValue(GAIN));
    // The broken content must be kept byte for byte under .corrupted with the same file name.
    assertArrayEquals(broken.getBytes(), Files.readAllBytes(new File(directory, ".corrupted/" + fileName).toPath()));
    return restarted;
  }
}
