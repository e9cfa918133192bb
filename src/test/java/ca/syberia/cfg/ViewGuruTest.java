/*
 * Starts one test instrument with a network group and a logging group, laid out by Layout, and
 * checks the order in which the configuration page shows them. The instrument is started once in
 * the BeforeClass method, shared through s_service, and stopped in the AfterClass method. The
 * other test starts a second instrument under its own id with OffViewGuru and checks that none of
 * its RDF subjects is a view. factory is static so both instruments get the same resources under
 * different ids.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.Triple;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AbstractViewGuru's mappings lay out an instrument's views, and the page shows that layout;
 * OffViewGuru turns the views off.
 */
public class ViewGuruTest
{
  static final InstrumentId ID = InstrumentIdFactory.load("Blocks14:Views");
  static final NmxField TYPE_LEVEL = TestInstrument.type("Level");

  static InstrumentConfigService s_service;

  /** Settings and Tuning under the entry point, the network group in Settings, levels in Tuning. */
  static class Layout extends AbstractViewGuru
  {
    Layout(InstrumentId id)
    {
      super(id);
    }

    protected void initMapping()
    {
      NmxField settings = view("views/settings");
      NmxField tuning = view("views/tuning");
      addViewComposite(settings, "Settings");
      addViewComposite(tuning, "Tuning");
      // On the page lower orders come first: tuning (1) is shown before settings (2), and the
      // tests expect exactly that.
      addUriMapping(settings, getEntryPoint(), 2);
      addUriMapping(tuning, getEntryPoint(), 1);
      addUriMapping(view("config/network"), settings);
      // Port (1) is placed before host (2), which the network page assertion checks.
      setOrder(view("config/network/host"), view("config/network"), 2);
      setOrder(view("config/network/port"), view("config/network"), 1);
      // Level resources reach tuning by their type rather than by URI. Their order of 5, set on
      // the next line, puts them after size at 3.
      addTypeMapping(TYPE_LEVEL, -1, tuning);
      addTypeOrderMapping(TYPE_LEVEL, 5);
      addUriMapping(view("config/logging/size"), tuning, 3);
    }

    /**
     * Maps a path relative to the instrument to its view URI, so the mappings above can name views
     * by short paths.
     */
    NmxField view(String relativeUri)
    {
      return getViewUri(NmxFieldFactory.loadResource(relativeUri));
    }
  }

  /**
   * The root factory carries two groups. Network holds host "alpha" and port 80. Logging holds
   * level "info" of TYPE_LEVEL and size 10. Each group is attached to the factory through
   * init(this).
   */
  static ResourceOwnerFactory factory(final InstrumentId id)
  {
    return new TestInstrument.RootFactory(id)
    {
      ResourceOwner[] parts()
      {
        return new ResourceOwner[] { new TestInstrument.Group(id, "config/network", "Network")
        {
          protected void addResources(ResourceOwnerFactory f)
          {
            addConfigurableResource(TestInstrument.resource(id, "config/network/host", TestInstrument.type("Host"), "Host",
              NmxString.get("alpha")));
            addConfigurableResource(TestInstrument.resource(id, "config/network/port", TestInstrument.type("Port"), "Port",
              NmxNumber.get(80)));
          }
        }.init(this), new TestInstrument.Group(id, "config/logging", "Logging")
        {
          protected void addResources(ResourceOwnerFactory f)
          {
            addConfigurableResource(TestInstrument.resource(id, "config/logging/level", TYPE_LEVEL, "Level",
              NmxString.get("info")));
            addConfigurableResource(TestInstrument.resource(id, "config/logging/size", TestInstrument.type("Size"), "Size",
              NmxNumber.get(10)));
          }
        }.init(this) };
      }
    };
  }

  @BeforeClass
  public static void start() throws Exception
  {
    RunningProgram.url();
    s_service = TestInstrument.start(factory(ID), new Layout(ID));
  }

  @AfterClass
  public static void stop()
  {
    TestInstrument.stop(s_service);
  }

  @Test
  public void pageShowsTheMappedLayout() throws Exception
  {
    String top = page(ID + "/view");
    assertTrue(top.contains("<h1>Blocks14 Views Configuration</h1>"));
    // Configuration is expected after both composites, since they sit under the entry point with
    // orders 1 and 2.
    assertInOrder(top, ">Tuning</a>", ">Settings</a>", ">Configuration</a>");
    assertTrue(page(ID + "/views/settings/view").contains(">Network</a>"));
    assertInOrder(page(ID + "/config/network/view"), "<td>Port</td>", "<td>Host</td>");
    assertInOrder(page(ID + "/views/tuning/view"), "<td>Size</td>", "<td>Level</td>");
  }

  @Test
  public void offViewGuruLeavesTheViewsOut() throws Exception
  {
    InstrumentId id = InstrumentIdFactory.load("Blocks14:Off");
    InstrumentConfigService off = TestInstrument.start(factory(id), new OffViewGuru(id));
    try
    {
      assertEquals(NmxString.get("alpha"), off.getValue(NmxFieldFactory.loadResource(id + "/config/network/host")));
      // The subject of every triple must be something other than a view.
      for (Triple triple : off.getRdf())
        assertFalse(triple.toString(), off.getRdf().isView(triple.getSubjectField()));
    }
    finally
    {
      TestInstrument.stop(off);
    }
  }

  static String page(String target) throws Exception
  {
    // The target is URL-encoded because instrument ids and paths contain ':' and '/'.
    return RunningProgram.get("config.page?target=" + URLEncoder.encode(target, "UTF-8")).text();
  }

  static void assertInOrder(String text, String... parts)
  {
    // Starting at -1 makes the first search begin at index 0. Each later search begins one past
    // the previous match. For "ab" with parts "a", "b": a is found at 0, then b at 1, which is
    // greater than 0. A missing part returns -1, which is never greater than at, so the assertion
    // fails.
    int at = -1;
    for (String part : parts)
    {
      assertTrue(part + " after " + at + " in " + text, text.indexOf(part, at + 1) > at);
      at = text.indexOf(part, at + 1);
    }
  }
}
