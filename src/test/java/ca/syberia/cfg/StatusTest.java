/*
 * Checks lookups and status through the running program's services. Each test first calls
 * RunningProgram.url(), then gets the instrument service from ConfigServiceFinder.get() and the
 * global one from getGlobal(). Values are found by full URI, by name relative to an instrument,
 * and by type. The global service maps resources and views to their instrument, tracks uncommitted
 * values until commit, and hands out view caches that dumping or clearing replaces. The two tests
 * that add RDF remove its documents again before they end.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.RdfSchema;

import java.util.Collections;

import org.junit.Test;

/**
 * Lookups and status of the start's services.
 */
public class StatusTest
{
  /**
   * A resource under the start's instrument that no test adds, so every lookup of it, by URI or
   * used as a type, gives null.
   */
  static final NmxField NOTHING = NmxFieldFactory.loadResource(StartTest.ID + "/config/nothing");

  @Test
  public void valuesAreFoundByUriNameAndType() throws Exception
  {
    // Every test calls this before it uses ConfigServiceFinder.
    RunningProgram.url();
    // The value read straight from the instrument's RDF model is the one the three finder lookups
    // below must match.
    NmxField gain = ConfigServiceFinder.get().getRdf().getValue(RulesTest.GAIN);
    assertEquals(gain, ConfigServiceFinder.getValue(RulesTest.GAIN));
    // The name is the URI without the instrument part, so the finder itself has to find which
    // instrument holds config/acquisition/gain.
    assertEquals(gain, ConfigServiceFinder.getValueByName(NmxFieldFactory.loadResource("config/acquisition/gain")));
    assertEquals(gain, ConfigServiceFinder.getValueByType(DefaultResourceOwnerFactory.TYPE_GAIN));
    assertNull(ConfigServiceFinder.getValue(NOTHING));
    assertNull(ConfigServiceFinder.getValueByName(NmxFieldFactory.loadResource("config/nothing")));
    // Passed as a type, NOTHING matches no resource, so the type lookup gives null too.
    assertNull(ConfigServiceFinder.getValueByType(NOTHING));
  }

  @Test
  public void aNameSharedByResourcesFindsOnlyTheOneLeft() throws Exception
  {
    RunningProgram.url();
    InstrumentConfigService service = ConfigServiceFinder.get();
    // The relative name that all three resources below share, each under another station's
    // instrument.
    NmxField name = NmxFieldFactory.loadResource("config/shared");
    NmxField first = NmxFieldFactory.loadResource("Network:Station02/config/shared");
    NmxField second = NmxFieldFactory.loadResource("Network:Station03/config/shared");
    NmxField third = NmxFieldFactory.loadResource("Network:Station04/config/shared");
    // Each resource gets its own ResourceInfo, so each is a separate document that removeDocument
    // can take away alone.
    for (NmxField shared : new NmxField[] { first, second })
    {
      ResourceInfo rdf = new ResourceInfo(1);
      rdf.setValue(shared, NmxString.get("shared"));
      service.addRdf(rdf);
    }
    service.removeDocument(second);
    // With second removed only first carries the name, so the name lookup resolves to it.
    assertEquals(first, service.getResourceByName(name));
    ResourceInfo rdf = new ResourceInfo(1);
    rdf.setValue(third, NmxString.get("shared"));
    service.addRdf(rdf);
    // Two resources share the name again, and the lookup gives null rather than picking one.
    assertNull(service.getResourceByName(name));
    // Removes what the test added, so the shared name is gone for the other tests.
    service.removeDocument(first);
    service.removeDocument(third);
  }

  @Test
  public void theInstrumentOfAResourceOrOfItsView() throws Exception
  {
    RunningProgram.url();
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    // Takes the first view of the gain model, whichever one the set yields first.
    NmxField view = global.getRdf().getViewsForModel(RulesTest.GAIN).iterator().next();
    assertEquals(MyInstrumentId.get(), global.getInstrument(RulesTest.GAIN));
    // A view resolves to the instrument of the model it shows.
    assertEquals(MyInstrumentId.get(), global.getInstrument(view));
    assertNull(global.getInstrument(NOTHING));
  }

  @Test
  public void readyOnDefaultsAndUncommittedUntilCommit() throws Exception
  {
    RunningProgram.url();
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    InstrumentConfigService service = ConfigServiceFinder.get();
    // Both services are ready at once and report that they run on default values.
    assertTrue(service.isReady() && global.isReady());
    assertTrue(service.isUsingDefaults() && global.isUsingDefaults());
    NmxField before = service.getValue(RulesTest.GAIN);
    // Sets a new value without committing; the global service then reports it overall, per
    // resource and in its list.
    service.setValue(RulesTest.GAIN, NmxNumber.get(28));
    assertTrue(global.isUncommitted() && global.isUncommitted(RulesTest.GAIN));
    assertTrue(global.getUncommittedResources().contains(RulesTest.GAIN));
    // Restores the old value before committing, so later tests see the gain they expect.
    service.setValue(RulesTest.GAIN, before);
    global.commit();
    // After commit the instrument service reports nothing pending, overall or for gain, and its
    // list is empty.
    assertFalse(service.isUncommitted() || service.isUncommitted(RulesTest.GAIN));
    assertEquals(Collections.emptyList(), service.getUncommittedResources());
  }

  @Test
  public void aViewCacheIsKeptUntilDumpedOrCleared() throws Exception
  {
    RunningProgram.url();
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    InstrumentConfigService service = ConfigServiceFinder.get();
    NmxField view = global.getRdf().getViewsForModel(RulesTest.GAIN).iterator().next();
    ViewCache cache = service.getViewCache(view);
    // Both services hand out the same cache object for one view.
    assertSame(cache, global.getViewCache(view));
    service.dumpViewCache(view, "test");
    // The first argument is evaluated before the assignment, so the old cache is compared with a
    // fresh get and cache then holds the new one for the next step; each of the five dump or clear
    // calls must thus lead to a new object.
    assertNotSame(cache, cache = service.getViewCache(view));
    global.dumpViewCache("test");
    assertNotSame(cache, cache = service.getViewCache(view));
    global.clearViewCache(view);
    assertNotSame(cache, cache = service.getViewCache(view));
    global.clearViewCaches(Collections.singleton(view));
    assertNotSame(cache, cache = service.getViewCache(view));
    global.clearViewCaches();
    assertNotSame(cache, service.getViewCache(view));
  }

  @Test
  public void addedRdfBelongsToTheInstrumentUntilItsDocumentIsRemoved() throws Exception
  {
    RunningProgram.url();
    InstrumentConfigService service = ConfigServiceFinder.get();
    NmxField added = NmxFieldFactory.loadResource(StartTest.ID + "/config/added");
    ResourceInfo rdf = new ResourceInfo(2);
    rdf.setValue(added, NmxString.get("here"));
    // The label triple goes into the same document, so removeDocument later takes value and label
    // away together.
    rdf.addTriple(added, RdfSchema.RDF_LABEL, NmxString.get("Added"), true);
    service.addRdf(rdf);
    // Found by the name without the instrument part, as valuesAreFoundByUriNameAndType does for
    // gain.
    assertEquals(NmxString.get("here"), service.getValueByName(NmxFieldFactory.loadResource("config/added")));
    assertTrue(service.isOwnerOf(added));
    assertEquals(MyInstrumentId.get(), ConfigServiceFinder.getGlobal().getInstrument(added));
    // Removing the document undoes the value and the ownership alike.
    service.removeDocument(added);
    assertNull(service.getValue(added));
    assertFalse(service.isOwnerOf(added));
  }
}
