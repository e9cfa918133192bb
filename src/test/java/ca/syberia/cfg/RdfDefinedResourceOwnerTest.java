/*
 * Starts a second instrument whose root factory has two RdfDefinedResourceOwner parts, and checks
 * the resources they describe inside the started service. The sensor part is given a supplier of a
 * ResourceInfoReadOnly over the parsed Turtle. The station part gets only its resource and label,
 * so the station's triples are put into the shared schema model just while TestInstrument.start
 * runs, then taken out. The generator adds the whole description to the configuration model it
 * builds, which gives the service its values, units, labels and the limit's validator. The tests
 * then read values, check the range validator, and expect any change to be refused.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.generate.java.CachingJavaConfigurationGenerator;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.turtle.TurtleReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RdfDefinedResourceOwner: parts of a root owner mirrored read-only from an RDF description that
 * the generator adds to the model, one over a description of its own (sensor), one by the default
 * constructor over the installed schema (station).
 */
public class RdfDefinedResourceOwnerTest
{
  /**
   * This instrument id differs from the start's, so this service runs alongside the program the
   * other tests share.
   */
  static final InstrumentId ID = InstrumentIdFactory.load("Blocks14:Described");
  static final String SENSOR = ID + "/config/sensor";
  static final String STATION = ID + "/config/station";

  /**
   * The sensor has a limit of 12 V, checked by an integer range from 0 to 24, and a power group
   * with an on flag set true. The station has a serial number SN-7.
   */
  static final String DESCRIPTION = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
    + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
    + "@prefix dc: <http://purl.org/dc/terms/> .\n"
    + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
    + "@prefix t: <http://nmx.ca/schema/terms/> .\n"
    + "@prefix c: <http://nmx.ca/schema/types/> .\n"
    + "<" + SENSOR + "> rdf:type c:Group ; dc:hasPart <" + SENSOR + "/limit>, <" + SENSOR + "/power> .\n"
    + "<" + SENSOR + "/limit> rdf:type c:Limit ; rdfs:label \"Limit\" ; t:units \"V\" ;"
    + " t:validator <" + SENSOR + "/limit/validator> ; rdf:value 12 .\n"
    + "<" + SENSOR + "/limit/validator> rdf:type c:ValidatorRangeInteger ; xsd:minInclusive 0 ; xsd:maxInclusive 24 .\n"
    + "<" + SENSOR + "/power> rdf:type c:Group ; rdfs:label \"Power\" ; dc:hasPart <" + SENSOR + "/power/on> .\n"
    + "<" + SENSOR + "/power/on> rdf:type c:Enable ; t:datatype <http://nmx.ca/schema/datatypes/boolean> ; rdf:value true .\n"
    + "<" + STATION + "> rdf:type c:Group ; dc:hasPart <" + STATION + "/serial> .\n"
    + "<" + STATION + "/serial> rdf:type c:Name ; rdfs:label \"Serial number\" ; rdf:value \"SN-7\" .\n";

  static InstrumentConfigService s_service;

  @BeforeClass
  public static void start() throws Exception
  {
    // This starts the shared program first, in case this class runs before any other test has.
    RunningProgram.url();
    // The parsed model is captured both by the sensor part's supplier and by the generator's
    // addExternalMetadata below.
    final RdfModel description = new TurtleReader(DESCRIPTION.getBytes()).getTriples();
    ResourceOwnerFactory factory = new TestInstrument.RootFactory(ID)
    {
      // Both parts take this factory as their owner; only the sensor part is handed its own
      // description.
      ResourceOwner[] parts()
      {
        return new ResourceOwner[] {
          new RdfDefinedResourceOwner<ResourceOwnerFactory>(() -> new ResourceInfoReadOnly(description), field(SENSOR),
            new Label("Sensor"), this),
          new RdfDefinedResourceOwner<ResourceOwnerFactory>(field(STATION), new Label("Station"), this) };
      }
    };
    // The cast gives write access to the installed schema, so the station's triples can be added
    // and removed.
    RdfModel schema = (RdfModel) SchemaFinder.get().getRdf();
    // This takes only the station group's triples plus its serial's; the sensor's triples stay out
    // of the schema.
    RdfModel station = description.getWithSubject(field(STATION));
    station.addTriples(description.getWithSubject(field(STATION + "/serial")));
    schema.addTriples(station);
    try
    {
      // The generator copies the full description, sensor and station alike, into the
      // configuration it generates.
      s_service = TestInstrument.start(new CachingJavaConfigurationGenerator(factory)
      {
        protected void addExternalMetadata(ConfigurationRdfModel rdf)
        {
          rdf.addTriples(description);
        }
      }, new NullViewGuru(ID));
    }
    finally
    {
      // Removing the station in finally returns the shared schema to its prior content, whether or
      // not the start threw.
      schema.removeTriples(station);
    }
  }

  @AfterClass
  public static void stop()
  {
    TestInstrument.stop(s_service);
  }

  static NmxField field(String uri)
  {
    return NmxFieldFactory.loadResource(uri);
  }

  @Test
  public void describedResourcesJoinTheConfigurationReadOnly() throws Exception
  {
    ConfigurationRdfModelReadOnly rdf = s_service.getRdf();
    assertEquals(NmxNumber.get(12), s_service.getValue(field(SENSOR + "/limit")));
    assertEquals("V", rdf.getUnits(field(SENSOR + "/limit")).getString());
    assertEquals(NmxBoolean.TRUE, s_service.getValue(field(SENSOR + "/power/on")));
    assertEquals("Power", rdf.getConfigLabel(field(SENSOR + "/power")));
    assertEquals(NmxString.get("SN-7"), s_service.getValue(field(STATION + "/serial")));
    // The serial can also be found by its name path, relative to the instrument.
    assertEquals(field(STATION + "/serial"), s_service.getResourceByName(NmxFieldFactory.loadResource("config/station/serial")));
    // Every described resource, groups included, must report not modifiable; the uri is the
    // failure message.
    for (String uri : new String[] { SENSOR, SENSOR + "/limit", SENSOR + "/power", SENSOR + "/power/on", STATION + "/serial" })
      assertFalse(uri, rdf.isModifiable(field(uri)));
  }

  @Test
  public void describedValidatorChecksValuesAndChangesAreRefused() throws Exception
  {
    // 24 is the validator's inclusive maximum, so it passes. 25 is one past it and must throw
    // ValidationException.
    s_service.validate(field(SENSOR + "/limit"), NmxNumber.get(24));
    try
    {
      s_service.validate(field(SENSOR + "/limit"), NmxNumber.get(25));
      fail("validated");
    }
    catch (ValidationException expected)
    {
    }
    try
    {
      // A change to a read-only resource fails at proposal with a not-modifiable message, and the
      // value stays at 12 afterwards.
      s_service.setValue(field(SENSOR + "/limit"), NmxNumber.get(20));
      fail("changed");
    }
    catch (ProposeException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().contains("not modifiable"));
    }
    assertEquals(NmxNumber.get(12), s_service.getValue(field(SENSOR + "/limit")));
  }
}
