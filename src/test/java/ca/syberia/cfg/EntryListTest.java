/*
 * Exercises the list of channel entries under config/channels through the program's running
 * service. It covers adding copies of the template, naming copies, marking entries ready, deleting
 * with and without shifting, restarting from the saved files with or without the start-up cache,
 * and applying uploads. The class is itself the TemplateOwnerObserver: its callbacks append
 * "added", "ready" or "deleted" plus the entry to m_heard. Tests wait up to 5000 ms for
 * notifications before reading that list. After each test the observer is removed, each remaining
 * entry deleted and the result committed, so the next test starts with an empty list in the saved
 * files.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.turtle.TurtleReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs on the root owner's list of channels (config/channels, entries copied from the
 * config/channel template), through the service as the program's start joins it.
 */
public class EntryListTest implements TemplateOwnerObserver
{
  /**
   * Synchronized because callbacks can arrive on a thread other than the test's while the test
   * reads the list.
   */
  private final List<String> m_heard = Collections.synchronizedList(new ArrayList<String>());

  @After
  public void removeEntriesAndCommit() throws Exception
  {
    // The observer goes first, so the deletions below are not recorded into a list that is no
    // longer checked.
    service().removeObserver(channels(), this);
    for (NmxField entry : service().getRdf().getParts(channels()))
      service().deleteEntry(entry);
    // The commit writes the emptied list to the saved files, which restart() copies in later
    // tests.
    service().commit();
  }

  @Test
  public void addedEntryIsACopyOfTheTemplateAndComesBackAfterCommitAndRestart() throws Exception
  {
    service().addTemplateOwnerObserver(channels(), this, false);
    NmxField entry = service().addEntry(template());
    // Notifications are delivered apart from the call, so the test waits up to 5000 ms before
    // checking m_heard.
    ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
    assertTrue(m_heard.contains("added " + entry));
    RdfModel data = RunningProgram.data();
    NmxField name = data.getValue(part(entry, "name"));
    // A new entry's name starts with "My Channel " followed by more text.
    assertTrue(name.toString(), name.toString().startsWith("My Channel "));
    assertEquals(NmxBoolean.TRUE, data.getValue(part(entry, "enabled")));
    // The used flag starts false and only becomes true when the entry is made ready to use.
    assertEquals(NmxBoolean.FALSE, data.getValue(usedFlag(entry)));
    assertFalse(service().getRdf().getViewsForModel(entry).isEmpty());
    // The new entry counts as uncommitted until the commit below.
    assertTrue(service().isUncommitted(entry));

    service().commit();
    assertFalse(service().isUncommitted(entry));
    // The restarted service loads only from copies of the saved files, so the entry and its name
    // must have been committed.
    InstrumentConfigService restarted = restart(false);
    assertTrue(restarted.getRdf().getParts(channels()).contains(entry));
    assertEquals(name, restarted.getValue(part(entry, "name")));
  }

  @Test
  public void copyOfAnEntryWithAnIndexedDefaultNameIsNamedAfterItWithoutItsIndex() throws Exception
  {
    NmxField entry = service().addEntry(template());
    // Gives the entry an indexed default name. The copy made next is expected to be named "My
    // Channel 1", not after that index.
    service().setValue(part(entry, "name"), NmxFieldFactory.makeIndexed(NmxString.get("Default Channel"), 2, 1));
    NmxField copy = service().addEntry(entry);
    assertEquals("My Channel 1", service().getValue(part(copy, "name")).toString());
  }

  @Test
  public void entryMadeReadyToUseHasItsUsedFlagSetAndObserversHearOfIt() throws Exception
  {
    NmxField entry = service().addEntry(template());
    service().addTemplateOwnerObserver(channels(), this, false);
    // Sets the entry's used flag to true and makes observers hear a "ready" callback for it.
    service().setEntryReadyToUse(entry);
    ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
    assertEquals(NmxBoolean.TRUE, RunningProgram.data().getValue(usedFlag(entry)));
    assertTrue(m_heard.contains("ready " + entry));
  }

  @Test
  public void entryCommittedBeforeItWasReadyAnnouncesItAfterARestartWithAndWithoutTheCache() throws Exception
  {
    NmxField entry = service().addEntry(template());
    service().commit();
    ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
    // Runs once restarting from the copied start-up cache and once without it. isLoadedWithCache
    // reports which path the load took.
    for (boolean fromCache : new boolean[] { true, false })
    {
      m_heard.clear();
      InstrumentConfigService restarted = restart(fromCache);
      assertEquals(fromCache, restarted.isLoadedWithCache());
      restarted.addTemplateOwnerObserver(channels(), this, false);
      // The entry was committed before it was ever made ready, so it is marked ready only after
      // each restart.
      restarted.setEntryReadyToUse(entry);
      ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
      assertTrue(m_heard.toString(), m_heard.contains("ready " + entry));
    }
  }

  @Test
  public void deletedEntriesGoWithTheirViewsAndShiftingMovesLaterEntriesDown() throws Exception
  {
    // Four entries named A, B, C and D. Their name parts carry each entry's own index.
    NmxField[] entries = addChannels("A", "B", "C", "D");
    // D is removed without notifying proxies, and then A is deleted normally.
    service().deleteEntryWithoutNotifyingProxies(entries[3]);
    service().deleteEntry(entries[0]);
    // With shifting, deleting B moves C down into B's slot. Only entries[1] remains, now named C,
    // and entries[2]'s slot is left with neither a name nor a view.
    service().deleteEntry(entries[1], true);
    RdfModel data = RunningProgram.data();
    assertNull(data.getValue(part(entries[0], "name")));
    assertEquals(NmxString.get("C"), data.getValue(part(entries[1], "name")));
    assertNull(data.getValue(part(entries[2], "name")));
    assertNull(data.getValue(part(entries[3], "name")));
    assertEquals(Arrays.asList(entries[1]), service().getRdf().getParts(channels()));
    assertTrue(service().getRdf().getViewsForModel(entries[2]).isEmpty());
    assertFalse(service().getRdf().getViewsForModel(entries[1]).isEmpty());
  }

  @Test
  public void uploadReplacesTheEntriesEvenWhereTheirIndexesChange() throws Exception
  {
    NmxField[] entries = addChannels("A", "B", "C");
    service().deleteEntry(entries[0]);
    // The download is taken while only B and C exist and parsed back into RDF with TurtleReader.
    RdfModel upload = new TurtleReader(RunningProgram.get("config/?Download=true").body).getTriples();
    service().deleteEntry(entries[1]);
    service().deleteEntry(entries[2]);
    // X is added after B and C are gone, so the list now differs from the download in both names
    // and indexes.
    addChannels("X");

    // Applying the download replaces the whole list: X is dropped and B and C come back, compared
    // sorted.
    service().applyEquivalentChanges(upload);
    assertEquals(Arrays.asList("B", "C"), names());
  }

  @Test
  public void failedUploadRestoresTheEntriesAsTheyWere() throws Exception
  {
    NmxField[] uploaded = addChannels("Uploaded");
    // The download is taken while "Uploaded" is the only entry.
    String download = RunningProgram.get("config/?Download=true").text();
    service().deleteEntry(uploaded[0]);
    NmxField[] kept = addChannels("Kept", "Ready");
    service().setEntryReadyToUse(kept[1]);

    // This instrument's own download, and the same one as another instrument's
    for (String id : new String[] { "Network:Station01/", "Network:Station02/" })
    {
      RdfModel upload = new TurtleReader(download.replace("Network:Station01/", id).getBytes()).getTriples();
      // Gain 500 is out of range, so applyEquivalentChanges must throw ProposeException.
      upload.setValue(NmxFieldFactory.loadResource(id + "config/acquisition/gain"), NmxNumber.get(500));
      try
      {
        service().applyEquivalentChanges(upload);
        fail("gain 500 is out of range");
      }
      catch (ProposeException e)
      {
        // After the failure, the entries and their used flags are as they were before the apply:
        // Kept is not ready and Ready is.
        assertEquals(Arrays.asList("Kept", "Ready"), names());
        assertEquals(NmxBoolean.FALSE, service().getValue(usedFlag(kept[0])));
        assertEquals(NmxBoolean.TRUE, service().getValue(usedFlag(kept[1])));
      }
    }
  }

  /**
   * Adds one template copy per name and sets each copy's name part. The entries come back in
   * argument order.
   */
  private static NmxField[] addChannels(String... names) throws Exception
  {
    NmxField[] entries = new NmxField[names.length];
    for (int i = 0; i < names.length; i++)
    {
      entries[i] = service().addEntry(template());
      service().setValue(part(entries[i], "name"), NmxString.get(names[i]));
    }
    return entries;
  }

  private static List<String> names() throws Exception
  {
    List<String> names = new ArrayList<String>();
    for (NmxField entry : service().getRdf().getParts(channels()))
      names.add(service().getValue(part(entry, "name")).toString());
    // Sorted so the check does not depend on the order in which getParts returns the entries.
    Collections.sort(names);
    return names;
  }

  /** A service started as the program's start does, from a copy of the saved files (and of the start-up cache). */
  private static InstrumentConfigService restart(boolean withCache) throws Exception
  {
    // Kept so it can be registered again after the new service starts.
    InstrumentConfigService running = service();
    File copy = Files.createTempDirectory("restart").toFile();
    // The three saved files are copied, plus every file under .cache when withCache is true,
    // keeping their file attributes.
    List<String> files = new ArrayList<String>(Arrays.asList("config.brdf", "config.ttl", "config-meta.brdf"));
    if (withCache)
    {
      new File(copy, ".cache").mkdir();
      for (String file : new File(RunningProgram.directory(), ".cache").list())
        files.add(".cache/" + file);
    }
    for (String file : files)
      Files.copy(new File(RunningProgram.directory(), file).toPath(), new File(copy, file).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    try
    {
      // Starts a service as the program's start does, saving and loading in the temporary copy.
      return TestInstrument.startProgramsService(new DefaultConfigSaver(copy, "config"));
    }
    finally
    {
      // In finally, so the program's own service is registered in the global service again even if
      // the start fails.
      ConfigServiceFinder.getGlobal().addConfigService(running);
    }
  }

  static InstrumentConfigService service() throws Exception
  {
    // RunningProgram.url() is called before the lookup, as the other tests here do.
    RunningProgram.url();
    return ConfigServiceFinder.get();
  }

  private static NmxField channels() throws Exception
  {
    return service().getResourceByName(NmxFieldFactory.loadResource("config/channels"));
  }

  private static NmxField template() throws Exception
  {
    return service().getRdf().getTemplate(channels());
  }

  /** The entry's part made from the template's part of that name. */
  private static NmxField part(NmxField entry, String name)
  {
    // Builds the entry path, then "/" and the name, then "#_" and the entry's index. For an entry
    // with index 3, the name part ends in "/name#_3".
    return NmxFieldFactory.loadResource(entry + "/" + name + "#_" + entry.getIndex());
  }

  private static NmxField usedFlag(NmxField entry)
  {
    // The entry's used flag is the entry's URI with the RESOURCE_CONFIG_USED suffix added.
    return NmxFieldFactory.addSuffixToUri(entry, PredefinedTokens.RESOURCE_CONFIG_USED);
  }

  public void entryAdded(NmxField owner, NmxField entry)
  {
    m_heard.add("added " + entry);
  }

  public void newEntryToUse(NmxField owner, NmxField entry)
  {
    m_heard.add("ready " + entry);
  }

  public void entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly entryRdf)
  {
    m_heard.add("deleted " + entry);
  }
}
