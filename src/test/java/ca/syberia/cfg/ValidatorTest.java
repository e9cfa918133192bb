/*
 * Proposes values to resources of the running program over HTTP and checks which ones each
 * validator accepts. propose writes a single Turtle triple giving a resource its value and posts
 * it to config/propose; passes expects code 200 for each value, fails expects 400 and a body
 * containing the message. Resources are either the start's own under config, named by root, or new
 * ones under validatorTest, made by added and, with a validator written to their metadata, by
 * resource. A few tests read the model directly instead: a ValidValuesList built from it, a view
 * without valid values, the range of a boundless validator, and the bounds on a page.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.CompositeValidator;
import ca.syberia.cfg.validate.DateValidator;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.cfg.validate.DirectoryValidator;
import ca.syberia.cfg.validate.FileExistsValidator;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.InterfaceIpAddressValidator;
import ca.syberia.cfg.validate.IpMaskValidator;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.ResolvableHostNameValidator;
import ca.syberia.cfg.validate.UnrestrictedPortNumberValidator;
import ca.syberia.cfg.validate.UrlValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each validator kind on the proposal path of the running program: POST /config/propose with a
 * value that passes and values that fail, the failure's message in the response. Kinds the root
 * owner lacks are written to the metadata of resources of their own (so ValidatorFactory reads
 * them back) or attached with setValidator. Every test ends with a failing proposal, so no
 * proposal of these tests is left to accept.
 */
public class ValidatorTest
{
  /**
   * The RDF value predicate, padded with spaces so it sits between subject and object in the
   * triple that propose writes.
   */
  private static final String VALUE = " <http://www.w3.org/1999/02/22-rdf-syntax-ns#value> ";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String root(String path)
  {
    // An absolute IRI in angle brackets under the start's config, as Turtle writes a subject.
    return "<" + StartTest.ID + "/config/" + path + ">";
  }

  /** A resource of this test holding a value, with the validator written to its metadata. */
  private static String resource(String name, AbstractRdfDefinedValidator validator) throws Exception
  {
    // Created with a value first; the ResourceInfo below then links it to the validator's URI.
    NmxField uri = added(name);
    ResourceInfo rdf = new ResourceInfo(10);
    rdf.setValidator(uri, validator.getUri());
    // The validator's own triples go into the same document, so the model holds both the link and
    // the definition.
    validator.addMetadata(rdf);
    ConfigServiceFinder.get().addRdf(rdf);
    return "<" + uri + ">";
  }

  private static NmxField uri(String name) throws Exception
  {
    // Called before any resource of the running program is named here.
    RunningProgram.url();
    return NmxFieldFactory.loadResource(StartTest.ID + "/validatorTest/" + name);
  }

  /** A resource of this test holding a value. */
  private static NmxField added(String name) throws Exception
  {
    NmxField uri = uri(name);
    ResourceInfo rdf = new ResourceInfo(10);
    rdf.setValue(uri, NmxString.get("initial"), true);
    ConfigServiceFinder.get().addRdf(rdf);
    return uri;
  }

  private static RunningProgram.Response propose(String resource, String value) throws Exception
  {
    // For example propose(root("network/dhcp"), "true") posts the dhcp IRI, the value predicate,
    // true and a closing dot; values arrive already written as Turtle literals, quoted for
    // strings.
    return RunningProgram.post("config/propose", "text/turtle", (resource + VALUE + value + " .").getBytes(), null);
  }

  private static void passes(String resource, String... values) throws Exception
  {
    for (String value : values)
    {
      RunningProgram.Response response = propose(resource, value);
      // On failure the message shows the refused value and the response body.
      assertEquals(value + ": " + response.text(), 200, response.code);
    }
  }

  private static void fails(String resource, String value, String message) throws Exception
  {
    RunningProgram.Response response = propose(resource, value);
    assertEquals(400, response.code);
    // The failure message travels in the response body, so its text is searched for it.
    assertTrue(response.text(), response.text().contains(message));
  }

  @Test
  public void validValuesListAcceptsItsValuesOnly() throws Exception
  {
    passes(root("acquisition/verbosity"), "\"debug\"");
    // The message starts with the resource's label, Log verbosity, then the refused value.
    fails(root("acquisition/verbosity"), "\"loud\"", "Log verbosity: Invalid value \"loud\"");
  }

  @Test
  public void validValuesListReadFromTheModelTakesMoreValues() throws Exception
  {
    RunningProgram.url();
    ValidValuesList list = new ValidValuesList(ConfigServiceFinder.get().getRdf(),
      NmxFieldFactory.loadResource(StartTest.ID + "/config/acquisition/verbosity/validator"));
    // A list read from the model can take further values: loud joins while debug stays valid.
    list.addValue(NmxString.get("loud"));
    assertTrue(list.isValid(NmxString.get("loud")) && list.isValid(NmxString.get("debug")));
  }

  @Test
  public void aViewWithoutValidValuesHasNoneLikeItsModel() throws Exception
  {
    RunningProgram.url();
    ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get().getRdf();
    // The first view of gain has no valid values of its own, so the lookup gives null.
    assertNull(rdf.getValidValuesForResource(rdf.getViewsForModel(RulesTest.GAIN).iterator().next()));
  }

  @Test
  public void booleanValidatorAcceptsBooleansOnly() throws Exception
  {
    passes(root("network/dhcp"), "true");
    fails(root("network/dhcp"), "\"maybe\"", "Use DHCP: Invalid value \"maybe\"");
  }

  @Test
  public void ipAddressValidatorAcceptsIpv4Syntax() throws Exception
  {
    // The empty string passes as well.
    passes(root("network/address"), "\"10.0.0.1\"", "\"\"");
    // Each part of the address must be at most 255, so 300 is refused.
    fails(root("network/address"), "\"300.1.1.1\"", "greater than 255");
  }

  @Test
  public void interfaceAddressTakesAFirstByteFrom1To223() throws Exception
  {
    String resource = resource("interface", new InterfaceIpAddressValidator());
    // 223 as first byte is the highest accepted, 224 the lowest refused.
    passes(resource, "\"1.2.3.4\"", "\"223.255.255.255\"");
    fails(resource, "\"224.0.0.1\"", "The first byte was 224");
  }

  @Test
  public void destinationAddressTakesAFirstByteFrom1To239() throws Exception
  {
    String resource = resource("destination", new DestinationIpAddressValidator());
    passes(resource, "\"239.1.1.1\"");
    // Here the limit is 239, so 240 fails.
    fails(resource, "\"240.0.0.1\"", "The invalid byte was 240");
  }

  @Test
  public void multicastAddressTakesAFirstByteFrom224To239() throws Exception
  {
    String resource = resource("multicast", new MulticastIpAddressValidator());
    // Both ends of 224 to 239 pass, and 10 fails.
    passes(resource, "\"224.0.0.1\"", "\"239.255.255.255\"");
    fails(resource, "\"10.0.0.1\"", "The first byte was 10");
  }

  @Test
  public void maskHasItsOnesFirst() throws Exception
  {
    String resource = resource("mask", new IpMaskValidator());
    passes(resource, "\"255.255.254.0\"", "\"0.0.0.0\"", "\"255.255.255.255\"");
    // 253 is 11111101 in binary, so a zero comes before a one.
    fails(resource, "\"255.253.0.0\"", "An IPv4 mask must be sequential");
    fails(resource, "\"255.0.255.0\"", "An IPv4 mask must be sequential");
  }

  @Test
  public void rangeValidatorTakesItsBoundsFromTheModel() throws Exception
  {
    // addMetadata writes the bounds 0.5 and 2.5 into the model, and both pass, quoted or not.
    String resource = resource("range", new RangeValidator(uri("rangeValidator"), NmxNumber.get(0.5), NmxNumber.get(2.5)));
    passes(resource, "\"0.5\"", "2.5");
    fails(resource, "\"2.6\"", "Invalid value \"2.6\"");
    // Text that is no number fails with the same message as a number out of range.
    fails(resource, "\"half\"", "Invalid value \"half\"");
  }

  @Test
  public void rangeValidatorWithoutBoundsInTheModelTakesAnyNumber() throws Exception
  {
    NmxField validator = uri("boundlessValidator");
    ResourceInfo rdf = new ResourceInfo(10);
    // The validator is only typed as a range, with no bound triples.
    rdf.setType(validator, ConfigSchema.TYPE_VALIDATOR_RANGE);
    NmxField resource = added("boundless");
    rdf.setValidator(resource, validator);
    ConfigServiceFinder.get().addRdf(rdf);
    // Very large and fractional numbers pass alike.
    passes("<" + resource + ">", "\"-1e9\"", "7.5");
    fails("<" + resource + ">", "\"half\"", "Invalid value \"half\"");
    ConfigurationRdfModelReadOnly model = ConfigServiceFinder.get().getRdf();
    // The range read for this resource equals the one read for a resource with no validator at
    // all, compared with zero tolerance.
    assertArrayEquals(model.getValidRange(uri("nothing")), model.getValidRange(resource), 0);
  }

  @Test
  public void integerRangeAcceptsIntegersWithinItsBounds() throws Exception
  {
    passes(root("acquisition/gain"), "\"1\"", "100");
    fails(root("acquisition/gain"), "\"101\"", "Gain: Invalid value \"101\"");
    // A decimal fails even inside the bounds.
    fails(root("acquisition/gain"), "2.5", "must be an integer");
  }

  @Test
  public void pageShowsTheIntegerRangesBounds() throws Exception
  {
    // The target is URL-encoded, %2F standing for each slash.
    String page = RunningProgram.get("config.page?target=" + StartTest.ID + "%2Fconfig%2Facquisition%2Fview").text();
    // The page's script passes the gain's bounds 1 and 100 as decimals.
    assertTrue(page, page.contains("gain__view', 1.0, 100.0)"));
  }

  @Test
  public void stringValidatorTakesItsLengthsFromTheModel() throws Exception
  {
    NmxField validator = uri("stringValidator");
    ResourceInfo rdf = new ResourceInfo(10);
    rdf.setType(validator, ConfigSchema.TYPE_VALIDATOR_STRING);
    rdf.addTriple(validator, ConfigSchema.TERMS_MINLENGTH, NmxNumber.get(2), true);
    rdf.addTriple(validator, ConfigSchema.TERMS_MAXLENGTH, NmxNumber.get(5), true);
    // added makes the resource, and setValidator links it in the same document as the length
    // bounds.
    rdf.setValidator(added("string"), validator);
    ConfigServiceFinder.get().addRdf(rdf);
    String resource = "<" + StartTest.ID + "/validatorTest/string>";
    // Both lengths are inclusive: 2 and 5 characters pass, 1 and 6 fail.
    passes(resource, "\"ab\"", "\"abcde\"");
    fails(resource, "\"a\"", "Value must have at least 2 characters");
    fails(resource, "\"abcdef\"", "Value must have at most 5 characters");
  }

  @Test
  public void urlValidatorKeepsItsPatternInTheModel() throws Exception
  {
    String resource = resource("url", new UrlValidator());
    passes(resource, "\"https://example.invalid/a\"", "\"file:///tmp/a\"");
    // The pattern admits https and file URLs but not ftp.
    fails(resource, "\"ftp://example.invalid/a\"", "ftp://example.invalid/a does not match");
  }

  @Test
  public void dateValidatorChecksFormatBoundsAndFutureTime() throws Exception
  {
    DateValidator validator = new DateValidator(uri("dateValidator"));
    validator.setMinTime(946684800L);
    validator.setAllowFutureTime(false);
    String resource = resource("date", validator);
    // Both a plain number and a date with time pass.
    passes(resource, "\"1500000000\"", "\"2020-01-01 00:00:00\"");
    // One below the minimum time fails; the message is HTML-escaped in the response, hence &gt;.
    fails(resource, "\"946684799\"", "Value must be &gt;= ");
    fails(resource, "\"2090-01-01 00:00:00\"", "Value must not be in the future");
    // A date without its time part does not match the format.
    fails(resource, "\"2020-01-01\"", "2020-01-01 is not formatted yyyy-MM-dd HH:mm:ss");
    // The start's own acquisition start resource has an upper limit, which this number exceeds.
    fails(root("acquisition/start"), "\"4294967296\"", "Value must be &lt;= ");
  }

  @Test
  public void directoryValidatorCreatesMissingPathsOrRejectsThem() throws Exception
  {
    File missing = new File(folder.getRoot(), "made/here");
    // With true, validation creates a missing path as it checks it.
    String create = resource("createDirectory", DirectoryValidator.createValidator(true));
    passes(create, "\"" + missing + "\"");
    assertTrue(missing.isDirectory());
    // A path below a plain file cannot be created.
    fails(create, "\"" + folder.newFile("plain") + "/sub\"", "Path can not be created: ");
    String noCreate = resource("existingDirectory", DirectoryValidator.createValidator(false));
    passes(noCreate, "\"" + folder.getRoot() + "\"");
    fails(noCreate, "\"" + new File(folder.getRoot(), "absent") + "\"", "Path does not exist: ");
    // Without creation, the refused path stays absent.
    assertFalse(new File(folder.getRoot(), "absent").exists());
  }

  @Test
  public void fileExistsValidatorWantsAReadableFile() throws Exception
  {
    String resource = resource("file", FileExistsValidator.createValidator());
    // The file is created first, so it exists and passes.
    passes(resource, "\"" + folder.newFile("present") + "\"");
    fails(resource, "\"" + new File(folder.getRoot(), "absent") + "\"", "File does not exist: ");
  }

  @Test
  public void hostNameMustResolve() throws Exception
  {
    String resource = resource("host", new ResolvableHostNameValidator(uri("hostValidator")));
    passes(resource, "\"localhost\"");
    // Host names under the reserved .invalid top-level domain do not resolve.
    fails(resource, "\"nohost.invalid\"", "Host name cannot be resolved: nohost.invalid");
  }

  @Test
  public void portNumbersAreRestrictedOrNot() throws Exception
  {
    passes(root("network/port"), "\"1024\"", "65535");
    // The start's port resource refuses ports below 1024.
    fails(root("network/port"), "\"1023\"", "Port: Invalid value \"1023\"");
    String unrestricted = resource("unrestrictedPort", UnrestrictedPortNumberValidator.get());
    // The unrestricted validator accepts 0 through 65535 and refuses 65536.
    passes(unrestricted, "\"0\"", "65535");
    fails(unrestricted, "\"65536\"", "Invalid value \"65536\"");
  }

  @Test
  public void compositeNeedsEveryValidator() throws Exception
  {
    NmxField uri = added("composite");
    // Attached directly with setValidator instead of through metadata; both ranges must accept a
    // value.
    ConfigServiceFinder.get().setValidator(uri, new CompositeValidator(new IntegerRangeValidator(uri, 1, 100),
      new IntegerRangeValidator(uri, 50, 200)));
    // 75 lies in both 1 to 100 and 50 to 200, while 20 lies only in the first and 150 only in the
    // second.
    passes("<" + uri + ">", "\"75\"");
    fails("<" + uri + ">", "\"20\"", "Invalid value \"20\"");
    fails("<" + uri + ">", "\"150\"", "Invalid value \"150\"");
  }
}
