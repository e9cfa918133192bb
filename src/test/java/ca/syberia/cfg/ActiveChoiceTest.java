/*
 * Checks an active-choice resource that points at one entry of a profile library, and a selector
 * that keeps a separate real profile equal to the chosen entry. Before each test, a library and a
 * real profile are built, their triples are gathered into m_added and added to the shared service,
 * and the active choice is looked up. After each test, every subject in m_added is removed and the
 * service is committed, so each test starts from the same service state. The tests cover following
 * the choice and recomputing it after an upload, a closed selector for another instrument,
 * starting on the default choice, refused deletes of the chosen entry, and getting the choice back
 * after a failed upload.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.ActiveChoiceSelector;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A library of profiles with an active choice, added to the running program's service or declared
 * in another instrument's configuration, and a real profile kept equal to the chosen entry.
 */
public class ActiveChoiceTest
{
  /**
   * Type shared by the real profile, by every library entry and by the list that creates the
   * entries.
   */
  private static final NmxField TYPE_PROFILE = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/TestProfile");

  /**
   * Holds the triples of everything the tests add to the shared service, including the spare list
   * of the failed-upload test; teardown removes each of its subjects.
   */
  private final ResourceInfo m_added = new ResourceInfo();
  private Profiles m_library;
  private Profile m_real;
  private NmxField m_activeChoice;

  @Before
  public void addLibraryAndRealProfile() throws Exception
  {
    // The service is shared with EntryListTest, so anything left in it would reach later tests;
    // this is why teardown removes what setup adds.
    InstrumentConfigService service = service();
    DefaultResourceOwnerFactory factory = new DefaultResourceOwnerFactory();
    m_library = new Profiles(service.getInstrumentId());
    // Each owner is initialised with its factory before its triples are gathered, the same order
    // used for every owner in this document.
    m_library.init(true, factory);
    // The real profile is named Alpha and is not fixed; the first test expects the choice to point
    // at an entry with that name once a selector exists.
    m_real = new Profile("test8/real", "Alpha", false);
    m_real.init(true, factory);
    m_library.addRdf(m_added, null);
    m_library.addViewRdf(m_added, service.getViewGuru(), null);
    m_real.addRdf(m_added, null);
    m_real.addViewRdf(m_added, service.getViewGuru(), null);
    // Everything gathered for the library and the real profile reaches the service in one addRdf
    // call.
    service.addRdf(m_added);
    // The name has no instrument prefix, and it resolves to this service's own active-choice
    // resource.
    m_activeChoice = service.getResourceByName(NmxFieldFactory.loadResource("test8/profiles/active"));
  }

  @After
  public void removeThemAndCommit() throws Exception
  {
    for (NmxField subject : m_added.getSubjects())
      service().removeDocument(subject);
    // The commit after the removals leaves the shared service with nothing pending for the next
    // test.
    service().commit();
  }

  @Test
  public void realProfileFollowsTheChosenEntryAndTheChoiceIsRecomputedAfterAnUpload() throws Exception
  {
    // The selector gets the instrument, the real profile, the library, the choice and
    // NMX_TYPE_NAME, which is the part the test checks on the chosen entry after each step.
    ActiveChoiceSelector selector = ActiveChoiceSelector.create(new ProgressMonitor("test"), service().getInstrumentId(),
      m_real.getUri(), m_library.getUri(), m_activeChoice, PredefinedTokens.NMX_TYPE_NAME);
    try
    {
      NmxField first = service().getValue(m_activeChoice);
      assertEquals(NmxString.get("Alpha"), value(first, PredefinedTokens.NMX_TYPE_NAME));
      // A new entry is added from the current choice, gets a gain of 42 and becomes the choice, so
      // the real profile must take 42 in place of its default of 10.
      NmxField second = service().addEntry(first);
      service().setValue(part(second, DefaultResourceOwnerFactory.TYPE_GAIN), NmxNumber.get(42));
      service().setValue(m_activeChoice, second);
      // The real profile is checked only after pending notifications are delivered, waiting up to
      // 5000 ms.
      ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
      assertEquals(NmxNumber.get(42), value(m_real.getUri(), DefaultResourceOwnerFactory.TYPE_GAIN));

      // The upload starts from the current triples of both documents, then puts the real profile
      // back to Alpha with gain 10, which no longer matches the chosen entry's 42; the choice must
      // still end on an entry named Alpha.
      RdfModel upload = RdfModelFactory.load(100);
      for (NmxField document : new NmxField[] { m_library.getUri(), m_real.getUri() })
        for (Triple triple : service().getRdf().getDocumentAsCollection(document))
          upload.addTriple(triple);
      upload.setValue(part(m_real.getUri(), PredefinedTokens.NMX_TYPE_NAME), NmxString.get("Alpha"));
      upload.setValue(part(m_real.getUri(), DefaultResourceOwnerFactory.TYPE_GAIN), NmxNumber.get(10));
      service().applyEquivalentChanges(upload);
      ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
      assertEquals(NmxString.get("Alpha"), value(service().getValue(m_activeChoice), PredefinedTokens.NMX_TYPE_NAME));
    }
    finally
    {
      // Closing in finally keeps the selector from acting on the shared service after this test.
      selector.close();
    }
  }

  @Test
  public void closedSelectorOfAnotherInstrumentsProfileNoLongerChoosesForIt() throws Exception
  {
    final InstrumentId otherId = InstrumentIdFactory.load("Network:Station16");
    // A second instrument is started whose only part is a real profile at its own config/real URI.
    InstrumentConfigService other = TestInstrument.start(new TestInstrument.RootFactory(otherId)
    {
      ResourceOwner[] parts()
      {
        Profile real = new Profile(otherId + "/config/real", "Alpha", false);
        real.init(true, new DefaultResourceOwnerFactory());
        return new ResourceOwner[] { real };
      }
    }, new NullViewGuru(otherId));
    try
    {
      NmxField real = NmxFieldFactory.loadResource(otherId + "/config/real");
      // The selector is created for the other instrument's profile and closed at once.
      ActiveChoiceSelector.create(new ProgressMonitor("test"), otherId, real, m_library.getUri(), m_activeChoice,
        PredefinedTokens.NMX_TYPE_NAME).close();
      // The choice is recorded before the other instrument renames its real profile to Beta; if it
      // is unchanged afterwards, the closed selector no longer chooses for that profile.
      NmxField chosen = service().getValue(m_activeChoice);
      other.applyEquivalentChanges(RunningProgram.change(other.getRdf().getPartOfType(real, PredefinedTokens.NMX_TYPE_NAME), NmxString.get("Beta")));
      ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
      assertEquals(chosen, service().getValue(m_activeChoice));
    }
    finally
    {
      // Stopping in finally removes the second instrument even when an assertion fails.
      TestInstrument.stop(other);
    }
  }

  @Test
  public void instrumentWhoseLibraryHasAnActiveChoiceWithADefaultStartsOnTheDefault() throws Exception
  {
    final InstrumentId otherId = InstrumentIdFactory.load("Network:Station17");
    InstrumentConfigService other = TestInstrument.start(new TestInstrument.RootFactory(otherId)
    {
      ResourceOwner[] parts()
      {
        Profiles library = new Profiles(otherId);
        library.init(true, new DefaultResourceOwnerFactory());
        return new ResourceOwner[] { library };
      }
    }, new NullViewGuru(otherId));
    try
    {
      NmxField activeChoice = NmxFieldFactory.loadResource(otherId + "/test8/profiles/active");
      // The default is the library's fixed factory entry, made specific to this instrument, so
      // here it carries the Station17 prefix.
      assertEquals(NmxFieldFactory.loadResource(otherId + "/test8/profiles/list/factory"), other.getValue(activeChoice));
      // After the default, the choice must also accept a newly added entry.
      NmxField added = other.addEntry(other.getValue(activeChoice));
      other.setValue(activeChoice, added);
      assertEquals(added, other.getValue(activeChoice));
    }
    finally
    {
      TestInstrument.stop(other);
    }
  }

  @Test
  public void deleteOfTheChosenEntryIsRefusedWithOrWithoutShifting() throws Exception
  {
    // Both entries come from the library list's template, so each starts with gain 10; next gets
    // 42 so that any shift of values into entry would show.
    NmxField template = service().getRdf().getTemplate(m_library.getTemplateOwnerUri());
    NmxField entry = service().addEntry(template);
    NmxField next = service().addEntry(template);
    service().setValue(part(next, DefaultResourceOwnerFactory.TYPE_GAIN), NmxNumber.get(42));
    service().setValue(m_activeChoice, entry);
    // Both a plain delete and a shifting delete of the chosen entry must give an ERROR response
    // first.
    for (boolean shift : new boolean[] { false, true })
    {
      ConfigResponseList response = service().deleteEntry(entry, shift);
      assertEquals(ConfigResponse.MessageType.ERROR, response.get(0).getType());
      assertTrue(response.toString(), response.toString().contains("Cannot delete active choice"));
      assertTrue(service().getRdf().getParts(m_library.getTemplateOwnerUri()).containsAll(Arrays.asList(entry, next)));
      // entry keeps gain 10 rather than next's 42, which shows the refused shifting delete moved
      // no values.
      assertEquals(NmxNumber.get(10), value(entry, DefaultResourceOwnerFactory.TYPE_GAIN));
    }
    // A shifting delete of another entry would leave the chosen last one over to be deleted
    service().setValue(m_activeChoice, next);
    assertEquals(ConfigResponse.MessageType.ERROR, service().deleteEntry(entry, true).get(0).getType());
    assertEquals(NmxNumber.get(10), value(entry, DefaultResourceOwnerFactory.TYPE_GAIN));
  }

  @Test
  public void failedUploadOfTwoListsUnderTheLibraryGivesTheChoiceItsValueBack() throws Exception
  {
    ResourceInfo spare = new ResourceInfo();
    // A second list built by the same helper is made a part of the library, so the library holds
    // two lists.
    AbstractTemplateOwner<DefaultResourceOwnerFactory> owner = Profiles.list("test8/profiles/spare", "test8/spare",
      new DefaultResourceOwnerFactory());
    owner.addRdf(spare, null);
    spare.addPart(m_library.getUri(), owner.getUri());
    service().addRdf(spare);
    // The spare list's triples join m_added so that teardown removes it too.
    m_added.addTriples(spare);
    NmxField chosen = service().addEntry(service().getRdf().getTemplate(m_library.getTemplateOwnerUri()));
    service().setValue(m_activeChoice, chosen);
    RdfModel upload = RdfModelFactory.load(100);
    for (Triple triple : service().getRdf().getDocumentAsCollection(m_library.getUri()))
      upload.addTriple(triple);
    // The upload carries the library document plus a gain of 500, which must be refused with a
    // ProposeException.
    upload.setValue(service().getResourceByName(NmxFieldFactory.loadResource("config/acquisition/gain")), NmxNumber.get(500));
    try
    {
      service().applyEquivalentChanges(upload);
      fail("gain 500 is out of range");
    }
    catch (ProposeException e)
    {
      // After the refusal the choice must hold the entry chosen before the upload.
      assertEquals(chosen, service().getValue(m_activeChoice));
    }
  }

  private static InstrumentConfigService service() throws Exception
  {
    return EntryListTest.service();
  }

  /**
   * Finds the part of the given type under an owner; value() reads that part's value from the
   * service.
   */
  private static NmxField part(NmxField owner, NmxField type) throws Exception
  {
    return service().getRdf().getPartOfType(owner, type);
  }

  private static NmxField value(NmxField owner, NmxField type) throws Exception
  {
    return service().getValue(part(owner, type));
  }

  /** A name and a gain; a fixed profile may not be changed or deleted. */
  private static class Profile extends ResourceOwnerLocal<DefaultResourceOwnerFactory>
  {
    private final String m_name;
    private final boolean m_fixed;

    Profile(String uri, String name, boolean fixed)
    {
      // Each profile is a resource owner of the shared profile type at the given URI.
      super(NmxFieldFactory.loadResource(uri), TYPE_PROFILE, -1, new Label("Profile"));
      m_name = name;
      m_fixed = fixed;
    }

    protected void addResources(DefaultResourceOwnerFactory factory)
    {
      // The name part defaults to the name given to the constructor, and the gain part defaults to
      // 10, the value the tests expect on a fresh entry.
      addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource(getUri() + "/name"), PredefinedTokens.NMX_TYPE_NAME,
        NmxString.get("Name"), null, null, null, NmxString.get(m_name), true));
      addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource(getUri() + "/gain"), DefaultResourceOwnerFactory.TYPE_GAIN,
        NmxString.get("Gain"), null, null, null, NmxNumber.get(10), true));
    }

    protected void addMyFreshRdf(ConfigurationRdfModel rdf)
    {
      // The superclass triples are added first, then a fixed profile is marked as not modifiable.
      super.addMyFreshRdf(rdf);
      if (m_fixed)
        rdf.setModifiable(getUri(), NmxBoolean.FALSE);
    }
  }

  /**
   * The library: a list of profiles with a fixed factory profile, and the active choice among
   * them (an upload needs a fixed entry to choose while it replaces the others).
   */
  private static class Profiles extends AbstractResourceLibrary<DefaultResourceOwnerFactory>
  {
    Profiles(InstrumentId id)
    {
      // The library sits at the instrument's test8/profiles URI as a group.
      super(NmxFieldFactory.loadResource(id + "/test8/profiles"), NmxSchema.TYPE_GROUP, -1, new Label("Profiles"));
    }

    protected AbstractTemplateOwner<DefaultResourceOwnerFactory> createTemplateOwner(DefaultResourceOwnerFactory factory)
    {
      // Entries are created at this instrument's test8/profiles/list from the test8/profile
      // template.
      return list(getInstrumentId() + "/test8/profiles/list", getInstrumentId() + "/test8/profile", factory);
    }

    /**
     * Static so the failed-upload test can build a spare list with other URIs; uri and template
     * are final because the anonymous subclass reads them.
     */
    private static AbstractTemplateOwner<DefaultResourceOwnerFactory> list(final String uri, final String template,
      DefaultResourceOwnerFactory factory)
    {
      JavaDefinedTemplateOwner<DefaultResourceOwnerFactory> owner = new JavaDefinedTemplateOwner<DefaultResourceOwnerFactory>(
        NmxFieldFactory.loadResource(uri), new Label("Profile list"), TYPE_PROFILE, -1)
      {
        protected ResourceOwnerLocal<DefaultResourceOwnerFactory> createTemplateCreator(DefaultResourceOwnerFactory f)
        {
          // Each new entry starts from a non-fixed profile named Default Profile at the template
          // URI.
          Profile created = new Profile(template, "Default Profile", false);
          created.init(true, f);
          return created;
        }

        protected void addResources(DefaultResourceOwnerFactory f)
        {
          super.addResources(f);
          // Besides what the superclass adds, every list holds a fixed Factory profile at its own
          // factory URI.
          Profile fixed = new Profile(uri + "/factory", "Factory", true);
          fixed.init(true, f);
          addResourceGroup(fixed);
        }
      };
      owner.init(true, factory);
      return owner;
    }

    protected void addOtherResources(DefaultResourceOwnerFactory factory)
    {
      // The validator limits the choice to the library's entries and sorts them in ASCII forward
      // order.
      ValidValuesList entries = getEntriesValidator(NmxFieldFactory.loadResource(getInstrumentId() + "/test8/profiles/active/validator"));
      entries.setSortOrder(PredefinedTokens.NMX_SORTORDER_ASCII_FORWARD);
      // The choice defaults to the factory entry, converted to this instrument's URI; the third
      // test checks this default on another instrument.
      addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource(getInstrumentId() + "/test8/profiles/active"), PredefinedTokens.NMX_TYPE_ACTIVECHOICE,
        NmxString.get("Active profile"), null, null, entries,
        ConfigResource.convertToDeviceSpecific(getInstrumentId(), NmxFieldFactory.loadResource("test8/profiles/list/factory")), false));
    }
  }
}
