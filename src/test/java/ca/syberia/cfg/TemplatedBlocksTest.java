/*
 * Starts one extra instrument in the running program, built of a sensor group and a channel
 * library, and reads it back through the template helpers. In start, a TestInstrument.RootFactory
 * puts both parts under group config; the library's createTemplateOwner supplies Channels, whose
 * createTemplateCreator defines the channel template and whose addResources adds two presets as
 * entries. Tests call addEntry on the template URI to copy it into a new entry, read that entry
 * through ChannelHelper or CachedChannelHelper, and set the library's active choice. All tests
 * share the one service started in start and removed in stop, so entries added by one test remain
 * for the later ones.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.AbstractCachedTemplatedResourceHelper;
import ca.syberia.cfg.templates.AbstractResourceHelper;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.AbstractTemplatedResourceHelper;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.cfg.templates.TemplateCreator;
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
import ca.syberia.rdf.schema.Label;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The typed read helpers of templates/, and a resource library whose template owner is a
 * JavaDefinedTemplateOwner, as parts of an instrument's root owner.
 */
public class TemplatedBlocksTest
{
  /**
   * TestInstrument.start replaces the colon with an underscore, so this instrument saves under a
   * directory named Blocks14_Library beside the running program's directory.
   */
  static final InstrumentId ID = InstrumentIdFactory.load("Blocks14:Library");
  static final NmxField TYPE_CHANNEL = TestInstrument.type("Channel");
  /**
   * Both types are resources under the schema's types namespace, named by the given string.
   */
  static final NmxField TYPE_GAIN = TestInstrument.type("Gain");

  /**
   * Set once in start; every test reads and writes through it.
   */
  static InstrumentConfigService s_service;

  static NmxField uri(String relative)
  {
    // Prefixes the path with ID and a slash, giving an absolute resource URI of this instrument.
    return NmxFieldFactory.loadResource(ID + "/" + relative);
  }

  static ConfigResource resource(String relative, NmxField type, String label, NmxField value)
  {
    // Passes this instrument's ID, so callers give only the path relative to it.
    return TestInstrument.resource(ID, relative, type, label, value);
  }

  /** The channel list, with two presets given in Java, and entries copied from the channel template. */
  static class Channels extends JavaDefinedTemplateOwner<ResourceOwnerFactory>
  {
    Channels()
    {
      super(uri("config/library/channels"), new Label("Channels"), TYPE_CHANNEL, -1);
    }

    protected void addResources(ResourceOwnerFactory factory)
    {
      // Keeps what the base owner adds before the presets go in.
      super.addResources(factory);
      // Presets are added as 2 then 1, so the order checked in
      // templateOwnerOrdersTheViewsOfItsEntries cannot come from insertion order alone.
      for (int index : new int[] { 2, 1 })
      {
        // Each preset is an entry group under channels, such as entry#_2, holding a name resource
        // whose URI carries the same index, so the two presets never share a URI.
        addResourceGroup(new TestInstrument.Group(ID, "config/library/channels/entry#_" + index, TYPE_CHANNEL, "Preset " + index)
        {
          protected void addResources(ResourceOwnerFactory f)
          {
            addConfigurableResource(resource("config/library/channels/entry#_" + index + "/name#_" + index,
              PredefinedTokens.NMX_TYPE_NAME, "Name", NmxString.get("Preset " + index)));
          }
        }.init(factory));
      }
    }

    protected ResourceOwnerLocal<ResourceOwnerFactory> createTemplateCreator(ResourceOwnerFactory factory)
    {
      // The template lives at config/library/channel, outside channels, and is what addEntry
      // copies; its gain of 3 is what each new entry starts with.
      TemplateCreator<ResourceOwnerFactory> channel = new TemplateCreator<ResourceOwnerFactory>(uri("config/library/channel"),
        TYPE_CHANNEL, -1, new Label("Channel"))
      {
        protected void addResources(ResourceOwnerFactory f)
        {
          addConfigurableResource(resource("config/library/channel/name", PredefinedTokens.NMX_TYPE_NAME, "Name",
            NmxString.get("Default Channel")));
          addResourceGroup(new TestInstrument.Group(ID, "config/library/channel/settings", "Settings")
          {
            protected void addResources(ResourceOwnerFactory f)
            {
              addConfigurableResource(resource("config/library/channel/settings/gain", TYPE_GAIN, "Gain", NmxNumber.get(3)));
            }
          }.init(f));
        }
      };
      // Loaded with a view of its own, the same flag TestInstrument.Group.init passes.
      channel.init(true, factory);
      return channel;
    }
  }

  /** A library of channels; the active one is chosen among its entries. */
  static class Library extends AbstractResourceLibrary<ResourceOwnerFactory>
  {
    Library()
    {
      // Unlike the other resources here, the library's URI is given relative, with ID passed
      // separately.
      super(ID, NmxFieldFactory.loadResource("config/library"), TestInstrument.type("Library"), -1, new Label("Library"));
    }

    protected AbstractTemplateOwner<ResourceOwnerFactory> createTemplateOwner(ResourceOwnerFactory factory)
    {
      // Initialized before it is returned, so the library gets a template owner whose presets and
      // template are already loaded.
      Channels channels = new Channels();
      channels.init(true, factory);
      return channels;
    }

    protected void addOtherResources(ResourceOwnerFactory factory)
    {
      // The active choice takes only the library's entries as values;
      // libraryChoosesItsActiveChannelAmongTheEntries shows the template itself is refused.
      ValidValuesList entries = getEntriesValidator(NmxFieldFactory.loadResource("config/library/active/validator"));
      entries.setSortOrder(ConfigSchema.SORTORDER_ASCII_FORWARD);
      addConfigurableResource(new ConfigResource(uri("config/library/active"), PredefinedTokens.NMX_TYPE_ACTIVECHOICE,
        NmxString.get("Active channel"), null, null, entries, null, false));
    }
  }

  /** The sensor's values by name, by URI and by type. */
  static class SensorHelper extends AbstractResourceHelper
  {
    SensorHelper()
    {
      super(ID);
    }

    int getRate()
    {
      // Found by name relative to the instrument, without the ID prefix.
      return getIntValue(NmxFieldFactory.loadResource("config/sensor/rate"));
    }

    boolean isEnabled()
    {
      // Found by absolute URI; getBoolean turns the field into a Boolean that is then unboxed.
      return getBoolean(getResourceValue(uri("config/sensor/enabled"))).booleanValue();
    }

    String getSite()
    {
      // Found by types alone: the value of the name-typed resource inside a group, which in the
      // sensor is the site.
      return getResourceValue(NmxSchema.TYPE_GROUP, PredefinedTokens.NMX_TYPE_NAME).getString();
    }
  }

  /** A channel entry's values by type. */
  static class ChannelHelper extends AbstractTemplatedResourceHelper
  {
    ChannelHelper(NmxField entry)
    {
      super(ID, entry);
    }

    String getName()
    {
      // The name resource is found by its type, within the entry given to the constructor.
      return getResourceValueWithType(PredefinedTokens.NMX_TYPE_NAME).getString();
    }

    NmxField getGainResource()
    {
      // Returns the gain resource itself rather than its value, so tests can read or set it
      // through the service.
      return getResource(NmxSchema.TYPE_GROUP, TYPE_GAIN);
    }
  }

  /** A channel entry's gain, kept until a value of the entry changes. */
  static class CachedChannelHelper extends AbstractCachedTemplatedResourceHelper
  {
    CachedChannelHelper(NmxField entry)
    {
      super(ID, entry);
      init();
    }

    NmxNumber getGain()
    {
      // Read through the helper's cache; cachedHelperForgetsItsValuesWhenOneChanges shows that a
      // change in the entry replaces the kept value.
      return getNumber(getResourceValue(NmxSchema.TYPE_GROUP, TYPE_GAIN));
    }
  }

  @BeforeClass
  public static void start() throws Exception
  {
    RunningProgram.url();
    // The factory's parts become the groups under config: the sensor with rate 50, site north and
    // enabled true, then the library.
    s_service = TestInstrument.start(new TestInstrument.RootFactory(ID)
    {
      ResourceOwner[] parts()
      {
        Library library = new Library();
        // Initialized before it is listed, since the root group adds each part as it is given.
        library.init(true, this);
        return new ResourceOwner[] { new TestInstrument.Group(ID, "config/sensor", "Sensor")
        {
          protected void addResources(ResourceOwnerFactory f)
          {
            addConfigurableResource(resource("config/sensor/rate", TestInstrument.type("Rate"), "Rate", NmxNumber.get(50)));
            addConfigurableResource(resource("config/sensor/site", PredefinedTokens.NMX_TYPE_NAME, "Site",
              NmxString.get("north")));
            addConfigurableResource(new BooleanResource(uri("config/sensor/enabled"), PredefinedTokens.NMX_TYPE_ENABLE,
              new Label("Enabled"), NmxBoolean.TRUE));
          }
        }.init(this), library };
      }
    }, new NullViewGuru(ID));
  }

  @AfterClass
  public static void stop()
  {
    // Runs after all tests, so the extra instrument is gone from the global service afterwards.
    TestInstrument.stop(s_service);
  }

  @Test
  public void helpersReadTypedValuesOfTheRunningService() throws Exception
  {
    SensorHelper sensor = new SensorHelper();
    assertEquals(50, sensor.getRate());
    assertTrue(sensor.isEnabled());
    assertEquals("north", sensor.getSite());
    // Copies the template into a new entry and returns the entry's URI.
    NmxField entry = s_service.addEntry(uri("config/library/channel"));
    ChannelHelper channel = new ChannelHelper(entry);
    // The new entry gets a name of its own starting with My Channel rather than the template's
    // Default Channel; the assertion message shows the name actually given.
    assertTrue(channel.getName(), channel.getName().startsWith("My Channel "));
    // The gain copied from the template keeps its value 3.
    assertEquals(NmxNumber.get(3), s_service.getValue(channel.getGainResource()));
  }

  @Test
  public void cachedHelperForgetsItsValuesWhenOneChanges() throws Exception
  {
    NmxField entry = s_service.addEntry(uri("config/library/channel"));
    CachedChannelHelper cached = new CachedChannelHelper(entry);
    assertEquals(NmxNumber.get(3), cached.getGain());
    s_service.setValue(new ChannelHelper(entry).getGainResource(), NmxNumber.get(8));
    // The cached helper learns of the change by notification, so the test waits for pending
    // notifications first; reading at once could still give 3.
    ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
    assertEquals(NmxNumber.get(8), cached.getGain());
  }

  @Test
  public void libraryChoosesItsActiveChannelAmongTheEntries() throws Exception
  {
    NmxField active = uri("config/library/active");
    // A preset entry is a valid choice and is stored as given.
    s_service.setValue(active, uri("config/library/channels/entry#_2"));
    assertEquals(uri("config/library/channels/entry#_2"), s_service.getValue(active));
    try
    {
      s_service.setValue(active, uri("config/library/channel"));
      // Reached only if the template URI was accepted as a choice.
      fail("chose the template");
    }
    catch (ProposeException expected)
    {
      // The rejection's message names the value as invalid.
      assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid value"));
    }
  }

  @Test
  public void templateOwnerOrdersTheViewsOfItsEntries() throws Exception
  {
    // Renders the library's view page, whose links to the presets are checked for order.
    String page = ViewGuruTest.page(ID + "/config/library/view");
    // Preset 1 comes before Preset 2 although the presets were added in the opposite order.
    ViewGuruTest.assertInOrder(page, ">Preset 1</a>", ">Preset 2</a>");
    assertEquals(PredefinedTokens.NMX_SORTORDER_ASCII_FORWARD,
      s_service.getRdf().getSortOrder(uri("config/library/channels/view")));
  }
}
