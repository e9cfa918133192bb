/*
 * Drives the configuration page over HTTP through the running program, the way its form does. Each
 * test works through a Session, which keeps the session cookie and sends GETs with a query, form
 * POSTs or multipart uploads. The h1 title and the message paragraph are then cut out of the
 * returned HTML with between. Element ids in the pages are the resource path with each "/" written
 * as "__". Tests that change stored values read the old value first and write it back in a finally
 * block, so later tests find the configuration as it was.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.ui.cache.gwt.GwtConfigurationBean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The configuration page: ActionServlet at config.page, the session's ConfigurationBean behind it,
 * driven over HTTP as the page's form does it.
 */
public class ConfigurationPageTest
{
  /**
   * Instrument prefix for every resource path here. encode() URL-encodes paths built from it
   * before they go into a target query.
   */
  static final String ID = "Network:Station01/";
  static final String CONFIG = ID + "config/view";
  static final String ACQUISITION = ID + "config/acquisition/view";

  /**
   * JUnit 4 makes a new test instance per test method, so each test starts with a fresh session
   * that has no cookie yet.
   */
  private final Session session = new Session();

  @Test
  public void navigatesViewsAndGoesBack() throws Exception
  {
    // newbread=true asks for the top page, which must link to the configuration view by its
    // encoded target.
    String top = session.page("?newbread=true");
    assertTrue(top.contains("target=" + encode(CONFIG) + "\">Configuration</a>"));
    String config = session.page("?target=" + encode(CONFIG));
    assertEquals("Network Station01:&nbsp;Configuration", title(config));
    assertTrue(config.contains("\">Network</a>") && config.contains("\">Acquisition</a>"));
    assertEquals("Network Station01:&nbsp;Acquisition", title(session.page("?target=" + encode(ACQUISITION))));
    // doPrevious goes back one view: from acquisition to the configuration view opened before it.
    assertEquals("Network Station01:&nbsp;Configuration", title(session.post("action", "doPrevious")));
    // An unknown action still answers 200, because send asserts that, and reports the problem only
    // in the message paragraph.
    String unknown = session.post("action", "doNothing");
    assertEquals("Unknown action", message(unknown));
  }

  @Test
  public void tableViewShowsRowsAndColumnsWithUnitsAndReadOnlyCells() throws Exception
  {
    // Builds a composite table view in RDF: a table with two rows, each holding two cells whose
    // models are level and ratio.
    InstrumentConfigService service = ConfigServiceFinder.get();
    NmxField table = field("config/pageTable/view");
    NmxField level = field("config/pageTable/level");
    NmxField ratio = field("config/pageTable/ratio");
    ResourceInfo rdf = new ResourceInfo();
    rdf.setViewCompositeTable(table);
    rdf.setLabel(table, "Levels");
    rdf.setLabel(level, "Level");
    // Level is shown in hexadecimal, so its value 26 renders as 0x001A, which is checked below.
    rdf.setUnits(level, PredefinedTokens.NMX_UNIT_HEXADECIMAL);
    rdf.setValue(level, NmxNumber.get(26), true);
    rdf.setLabel(ratio, "Ratio");
    rdf.setUnits(ratio, NmxFieldFactory.loadLiteral("dB"));
    // Ratio is not modifiable, so every cell modelled on it must render disabled.
    rdf.setModifiable(ratio, false);
    rdf.setValue(ratio, NmxNumber.get(2.5), true);
    // Row r and cell c are added as ordered parts with index r and c, and that index sets their
    // order on the page.
    for (int r = 0; r < 2; r++)
    {
      NmxField row = field("config/pageTable/row" + r);
      rdf.setType(row, ConfigSchema.TYPE_VIEW_COMPOSITE_ROW);
      // Row r becomes ordered part r of the table.
      rdf.addOrderedPart(table, row, r);
      NmxField[] models = { level, ratio };
      for (int c = 0; c < 2; c++)
      {
        NmxField cell = field("config/pageTable/row" + r + "/cell" + c);
        rdf.setViewItem(cell);
        rdf.setModelForView(cell, models[c]);
        rdf.addOrderedPart(row, cell, c);
      }
    }
    // The extra RDF stays in the shared service, so the finally block removes its three documents
    // even when an assertion fails.
    service.addRdf(rdf);
    try
    {
      String page = session.page("?target=" + encode(table.toString()));
      assertEquals("Network Station01:&nbsp;Levels", title(page));
      assertTrue(page, page.contains("<th>Level [hexadecimal]</th><th>Ratio [dB]</th>"));
      // Id prefix of row1's cells; appending 0 or 1 gives the level cell or the ratio cell.
      String cell = "Network:Station01__config__pageTable__row1__cell";
      // Cell 0 must come before cell 1 in the HTML, following the ordered-part index.
      assertTrue(page.indexOf("id=\"" + cell + "0\"") < page.indexOf("id=\"" + cell + "1\""));
      assertTrue(page, page.contains("value=\"0x001A\""));
      // (?s) lets . match across newlines; the value and disabled must both sit inside the ratio
      // cell's own tag, since [^>]* cannot leave it.
      assertTrue(page, page.matches("(?s).*id=\"" + cell + "1\"[^>]*value=\"2.5\"[^>]*disabled.*"));
      // The changes field names the edited ids, then each id is paired with its new value. 0x1F is
      // hexadecimal for 31, the value checked next.
      session.post("changes", cell + "0", cell + "0", "0x1F", "action", "doApply");
      assertEquals(NmxNumber.get(31L), service.getValue(level));
    }
    finally
    {
      service.removeDocument(table);
      service.removeDocument(level);
      service.removeDocument(ratio);
    }
  }

  @Test
  public void eachResourceShowsAsTheControlTheBeanPicks() throws Exception
  {
    String page = session.page("?target=" + encode(ACQUISITION));
    assertTrue(page.contains("<td>Log verbosity</td>"));
    assertTrue(page.contains("<select id=\"Network:Station01__config__acquisition__verbosity__view\""));
    // Splitting on "<option " gives one more piece than there are options, so 5 pieces means 4
    // options.
    assertEquals(4, page.split("<option ").length - 1);
    assertTrue(page.contains("<td>How much the instrument logs</td>"));
    // The text inputs for gain and start are expected to have different size attributes, 12 and
    // 20.
    assertTrue(page.matches("(?s).*id=\"Network:Station01__config__acquisition__gain__view\"[^>]*size=\"12\".*"));
    assertTrue(page.matches("(?s).*id=\"Network:Station01__config__acquisition__start__view\"[^>]*size=\"20\".*"));
    assertTrue(session.page("?target=" + encode(ID + "config/network/view"))
      .contains("<input type=\"checkbox\" id=\"Network:Station01__config__network__dhcp__view\""));
  }

  @Test
  public void applySendsTheEditedFieldsAndABadValueChangesNothing() throws Exception
  {
    String gain = "Network:Station01__config__acquisition__gain__view";
    String dhcp = "Network:Station01__config__network__dhcp__view";
    NmxField oldGain = value("config/acquisition/gain");
    try
    {
      session.page("?target=" + encode(ACQUISITION));
      // changes lists the edited ids comma-separated, and each id is then paired with its value.
      String applied = session.post("changes", gain + "," + dhcp, gain, "42", dhcp, "true", "action", "doApply");
      assertTrue(message(applied).startsWith("Changes Applied"));
      assertEquals(NmxNumber.get(42), value("config/acquisition/gain"));
      assertEquals("true", value("config/network/dhcp").getString());
      // Here the ids are separated by a space. Gain 500 is rejected, and the message names the
      // resource by its label.
      String bad = session.post("changes", gain + " " + dhcp, gain, "500", "action", "doApply");
      assertEquals("ERROR during apply from Gain: <BR>\nInvalid value \"500\"", message(bad));
      // Because the apply failed, dhcp keeps the value applied before even though it was listed.
      assertEquals("true", value("config/network/dhcp").getString());
      // A dhcp id listed in changes with no value of its own is applied as false.
      session.post("changes", dhcp, "action", "doApply");
      assertEquals("false", value("config/network/dhcp").getString());
    }
    finally
    {
      // Restores gain through the service, so later tests see the old value.
      ConfigServiceFinder.get().setValue(field("config/acquisition/gain"), oldGain);
    }
  }

  @Test
  public void commitSavesTheAppliedValues() throws Exception
  {
    NmxField start = field("config/acquisition/start");
    NmxField old = ConfigServiceFinder.get().getValue(start);
    try
    {
      // Set through the service directly, so doCommit has an applied value to save into config.ttl
      // in the program directory.
      ConfigServiceFinder.get().setValue(start, NmxFieldFactory.loadLiteral("2026-05-06 07:08:09"));
      assertEquals("Successful Commit", message(session.post("action", "doCommit")));
      Path saved = RunningProgram.directory().toPath().resolve("config.ttl");
      assertTrue(Files.readString(saved).contains("\"2026-05-06 07:08:09\""));
    }
    finally
    {
      ConfigServiceFinder.get().setValue(start, old);
      // A second commit puts the old value back into the saved file as well.
      ConfigServiceFinder.get().commit();
    }
  }

  @Test
  public void resetDropsTheEditsNotYetApplied() throws Exception
  {
    String verbosity = "Network:Station01__config__acquisition__verbosity__view";
    NmxField old = value("config/acquisition/verbosity");
    session.page("?target=" + encode(ACQUISITION));
    // A POST with changes but no action only records the edit in the session's bean.
    session.post("changes", verbosity, verbosity, "error");
    // doReset drops the recorded edit: the message is empty, the next apply finds nothing to
    // apply, and the stored value is unchanged.
    assertEquals("", message(session.post("action", "doReset")));
    assertEquals("ERROR during apply: <BR>\nNo changes to apply", message(session.post("action", "doApply")));
    assertEquals(old, value("config/acquisition/verbosity"));
  }

  @Test
  public void uploadAppliesTheFileOnlyWhenThereIsOne() throws Exception
  {
    NmxField start = field("config/acquisition/start");
    NmxField old = ConfigServiceFinder.get().getValue(start);
    try
    {
      session.page("?newbread=true");
      // One Turtle triple that sets the rdf:value of start.
      String turtle = "<" + start + "> <" + PredefinedTokens.RDF_VALUE + "> \"2026-07-08 09:10:11\" .\n";
      // With a null file only the action part is sent, and the page reports that no file was
      // uploaded.
      assertEquals("No file uploaded", message(session.upload(null, "action", "doUpload")));
      assertEquals("Successful Upload", message(session.upload(turtle.getBytes(), "action", "doUpload")));
      assertEquals("2026-07-08 09:10:11", value("config/acquisition/start").getString());
    }
    finally
    {
      ConfigServiceFinder.get().setValue(start, old);
    }
  }

  @Test
  public void addOpensTheNewEntryAndDeleteRemovesIt() throws Exception
  {
    session.page("?target=" + encode(CONFIG));
    // doDelete with no actionResource deletes nothing and leaves the message empty.
    assertEquals("", message(session.post("action", "doDelete")));
    // doAdd opens the new channel entry's page, whose field ids carry the entry's name, matched
    // below as entry#_ followed by digits.
    String added = session.post("action", "doAdd");
    assertEquals("Network Station01:&nbsp;Channel", title(added));
    Matcher entry = Pattern.compile("config__channels__(entry#_\\d+)__name").matcher(added);
    assertTrue(entry.find());
    String view = ID + "config/channels/" + entry.group(1) + "/view";
    // Back on the configuration view, the new entry is listed by its view path in a data-resource
    // attribute.
    assertTrue(session.post("action", "doPrevious").contains("data-resource=\"" + view + "\""));
    assertTrue(data().contains(entry.group(1)));
    // doDelete with actionResource naming the entry's view removes the entry from both the page
    // and the program's data.
    assertFalse(session.post("actionResource", view, "action", "doDelete").contains(view));
    assertFalse(data().contains(entry.group(1)));
  }

  @Test
  public void thePageAndItsTagsFindTheSessionBean() throws Exception
  {
    session.page("?target=" + encode(ACQUISITION));
    // Fetched with the same cookie, the JSP finds the session's bean and shows the acquisition
    // view opened just before.
    String direct = session.send("GET", "pages/common/genericConfig.jsp", null, null);
    assertTrue(direct.contains("<td>Log verbosity</td>"));
    // A fresh session with no cookie gets a different, plain title from the same JSP.
    assertEquals("Network Station01 Configuration", title(new Session().send("GET", "pages/common/genericConfig.jsp", null, null)));
  }

  @Test
  public void theInstrumentsOwnBrowserGetsNoUpload() throws Exception
  {
    assertTrue(session.page("?newbread=true").contains("id=\"upload\""));
    Session taurus = new Session();
    // With a different user agent, the top page must leave out the upload control.
    taurus.userAgent = "Mozilla/5.0 Taurus/2.1";
    assertFalse(taurus.page("?newbread=true").contains("id=\"upload\""));
  }

  @Test
  public void gwtBeanAppliesItsChangesWithAResultPerResource() throws Exception
  {
    NmxField oldGain = value("config/acquisition/gain");
    try
    {
      // The bean is used directly, without HTTP, and writes into the same service.
      GwtConfigurationBean bean = new GwtConfigurationBean();
      bean.addResourceChange(ID + "config/acquisition/gain", "500");
      // doApply returns false, and the message names the resource by its label with the reason.
      assertFalse(bean.doApply());
      assertEquals("Result for Gain: Invalid value \"500\"", bean.getMessage());
      // A second change for the same resource then applies, and the new value reaches the data.
      bean.addResourceChange(ID + "config/acquisition/gain", "21");
      assertTrue(bean.doApply());
      assertEquals(NmxNumber.get(21), value("config/acquisition/gain"));
    }
    finally
    {
      ConfigServiceFinder.get().setValue(field("config/acquisition/gain"), oldGain);
    }
  }

  /**
   * Resolves a path relative to ID as a resource field.
   */
  private static NmxField field(String path)
  {
    return NmxFieldFactory.loadResource(ID + path);
  }

  private static String data() throws Exception
  {
    // Text of the program's config/data resource, used to see whether an entry still exists.
    return RunningProgram.get("config/data").text();
  }

  private static NmxField value(String path) throws Exception
  {
    // Reads through RunningProgram.data(), not through the session's page.
    return RunningProgram.data().getValue(field(path));
  }

  private static String encode(String text) throws Exception
  {
    return URLEncoder.encode(text, "UTF-8");
  }

  private static String title(String page)
  {
    return between(page, "<h1>", "</h1>");
  }

  private static String message(String page)
  {
    return between(page, "<p id=\"message\">", "</p>").trim();
  }

  private static String between(String text, String start, String end)
  {
    // Takes the text after the first occurrence of start, up to the first end that follows it.
    int from = text.indexOf(start) + start.length();
    return text.substring(from, text.indexOf(end, from));
  }

  /** One browser: keeps the session cookie and posts the page's form. */
  private static final class Session
  {
    /**
     * Holds only the name=value part of the last Set-Cookie. It is null until the server sets one
     * and is sent back on each request.
     */
    private String cookie;
    String userAgent = "JUnit";

    /**
     * The query starts with "?", or is a JSP path when send is called directly.
     */
    String page(String query) throws Exception
    {
      return send("GET", "config.page" + query, null, null);
    }

    String post(String... namesAndValues) throws Exception
    {
      StringBuilder form = new StringBuilder();
      // Arguments are name, value pairs, so their count must be even. Each name and value is
      // URL-encoded and the pairs are joined with &.
      for (int i = 0; i < namesAndValues.length; i += 2)
        form.append(i == 0 ? "" : "&").append(encode(namesAndValues[i])).append('=').append(encode(namesAndValues[i + 1]));
      return send("POST", "config.page", "application/x-www-form-urlencoded", form.toString().getBytes());
    }

    String upload(byte[] file, String... namesAndValues) throws Exception
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // Each name, value pair becomes its own form-data part, separated by the boundary "b"
      // declared in the content type.
      for (int i = 0; i < namesAndValues.length; i += 2)
        body.write(("--b\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\"\r\n\r\n" + namesAndValues[i + 1] + "\r\n").getBytes());
      // The file part, named file, is added only when there are bytes to send.
      if (file != null)
      {
        body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.ttl\"\r\n\r\n".getBytes());
        body.write(file);
        body.write("\r\n".getBytes());
      }
      // The closing boundary ends the multipart body.
      body.write("--b--\r\n".getBytes());
      return send("POST", "config.page", "multipart/form-data; boundary=b", body.toByteArray());
    }

    String send(String method, String path, String contentType, byte[] body) throws Exception
    {
      // User-Agent and Cookie are passed as header name, value pairs.
      RunningProgram.Response response = RunningProgram.request(method, path, contentType, body, null,
        "User-Agent", userAgent, "Cookie", cookie);
      // Every response is expected to be 200, so a failed action shows up only in the page text.
      assertEquals(200, response.code);
      if (response.cookie != null)
        cookie = response.cookie.split(";")[0];
      return new String(response.body, StandardCharsets.UTF_8);
    }
  }
}
