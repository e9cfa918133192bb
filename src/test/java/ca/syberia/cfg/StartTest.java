/*
 * Checks what the running program serves over HTTP for its instrument. config/data is a Turtle
 * attachment of value triples only, and config/metadata holds only non-value triples. The
 * downloads and config/ hold both, each under its own file name, and an unknown instrumentId gives
 * 500. Every GET goes through RunningProgram, which starts the program on first use.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleReader;

import org.junit.Test;

/**
 * The program's start and its GET jobs: the configuration computed from the root owner, served
 * over HTTP.
 */
public class StartTest
{
  /**
   * Other tests build their resource URIs from this id, e.g. ID + "/config/acquisition/gain".
   */
  static final String ID = "Network:Station01";

  @Test
  public void startServesTheInstrumentsValuesAsTurtle() throws Exception
  {
    RunningProgram.Response data = RunningProgram.get("config/data");
    assertEquals(200, data.code);
    assertTrue(data.contentType.startsWith("text/turtle"));
    assertEquals("attachment; filename=" + ID + "_configData.ttl", data.disposition);
    RdfModel model = new TurtleReader(data.body).getTriples();
    // The network port must be 5000 in the served data; no test in this class changes it.
    assertEquals(NmxNumber.get(5000), model.getValue(NmxFieldFactory.loadResource(ID + "/config/network/port")));
    for (Triple triple : model)
      assertTrue(triple.isValueTriple());
  }

  @Test
  public void metadataHoldsNoValues() throws Exception
  {
    RunningProgram.Response metadata = RunningProgram.get("config/metadata");
    assertEquals(200, metadata.code);
    assertEquals("attachment; filename=" + ID + "_configMetadataOnly.ttl", metadata.disposition);
    RdfModel model = new TurtleReader(metadata.body).getTriples();
    assertFalse(model.isEmpty());
    for (Triple triple : model)
      assertFalse(triple.isValueTriple());
    // The address's type must be the IP-address type, so types are still served when values are
    // left out.
    assertEquals(PredefinedTokens.NMX_TYPE_IPADDRESS,
      model.getObjectsWithSubjectPredicate(NmxFieldFactory.loadResource(ID + "/config/network/address"),
        RdfSchema.RDF_TYPE).iterator().next());
  }

  @Test
  public void downloadIsTheWholeDocumentNamedByInstrumentAndDate() throws Exception
  {
    for (String query : new String[] { "config/?Download=true", "config/?share", "config/?metadata=true" })
    {
      RunningProgram.Response download = RunningProgram.get(query);
      assertEquals(200, download.code);
      // The file name is the id, then an eight-digit and a six-digit group joined by underscores,
      // then .ttl; each query form must match it.
      assertTrue(download.disposition, download.disposition.matches("attachment; filename=" + ID + "_\\d{8}_\\d{6}\\.ttl"));
      RdfModel model = new TurtleReader(download.body).getTriples();
      // There are more triples than value triples, which shows metadata came along with the
      // values.
      assertTrue(model.size() > model.getWithPredicate(PredefinedTokens.RDF_VALUE).size());
      assertEquals(NmxNumber.get(5000), model.getValue(NmxFieldFactory.loadResource(ID + "/config/network/port")));
    }
  }

  @Test
  public void rootPathServesMetadataAndData() throws Exception
  {
    RunningProgram.Response all = RunningProgram.get("config/");
    // The root path uses its own file name, configMetaData, unlike the names of data and metadata.
    assertEquals("attachment; filename=" + ID + "_configMetaData.ttl", all.disposition);
    RdfModel model = new TurtleReader(all.body).getTriples();
    assertTrue(model.size() > model.getWithPredicate(PredefinedTokens.RDF_VALUE).size());
    assertEquals(NmxNumber.get(5000), model.getValue(NmxFieldFactory.loadResource(ID + "/config/network/port")));
  }

  @Test
  public void instrumentIdPicksTheInstrumentAndAnUnknownOneIsAnError() throws Exception
  {
    assertEquals(200, RunningProgram.get("config/data?instrumentId=" + ID).code);
    RunningProgram.Response unknown = RunningProgram.get("config/data?instrumentId=Other:Station09");
    // An instrument id the program does not know gives a server error, 500, rather than a
    // not-found status.
    assertEquals(500, unknown.code);
  }

  @Test
  public void pageShowsTheConfiguration() throws Exception
  {
    RunningProgram.Response page = RunningProgram.get("config.page");
    assertEquals(200, page.code);
    assertTrue(page.text().contains("Network Station01 Configuration"));
    assertTrue(page.text().contains(">Configuration</a>"));
  }
}
