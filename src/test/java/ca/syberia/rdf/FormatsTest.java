/*
 * Builds a small model and writes it out as Turtle and as binary RDF. It reads each one back
 * twice, once with the matching reader and once with the reader RdfReaderWriterFactory picks from
 * the bytes alone. assertSameTriples compares the triple sets and also each field's class. The
 * last test parses hand-written Turtle and checks that literals come back as number and boolean
 * fields.
 */
package ca.syberia.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.brdf.BinaryRdfReader;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Saved and served configurations go through Turtle and binary RDF: every kind of field the code
 * writes comes back equal and of the same class, and the format is told from the bytes.
 */
public class FormatsTest
{
  private static RdfModel sample()
  {
    NmxField entry = NmxFieldFactory.makeIndexed(NmxFieldFactory.loadResource("Network:Station01/config/channels/entry"), 2);
    RdfModel model = RdfModelFactory.load(8);
    // Covers an integer, a decimal (2.5), a long and a boolean as values, so each number form must
    // survive both formats.
    model.addTriple(TripleFactory.triple(NmxFieldFactory.loadResource("Network:Station01/config/gain"), RdfSchema.RDF_VALUE, NmxNumber.get(10), true));
    model.addTriple(TripleFactory.triple(NmxFieldFactory.loadResource("Network:Station01/config/rate"), RdfSchema.RDF_VALUE, NmxNumber.get(2.5), true));
    // 1L << 40 is 1099511627776, beyond int range, so the formats must keep a long.
    model.addTriple(TripleFactory.triple(NmxFieldFactory.loadResource("Network:Station01/config/big"), RdfSchema.RDF_VALUE, NmxNumber.get(1L << 40), true));
    model.addTriple(TripleFactory.triple(NmxFieldFactory.loadResource("Network:Station01/config/dhcp"), RdfSchema.RDF_VALUE, NmxBoolean.TRUE, true));
    // The quotes and the newline force the writers to escape the label.
    model.addTriple(TripleFactory.triple(entry, RdfSchema.RDF_LABEL, NmxString.get("Line \"one\"\nline two"), true));
    model.addTriple(TripleFactory.triple(entry, RdfSchema.RDF_TYPE, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER, false));
    // An rdf:_1 membership predicate whose object is the indexed entry.
    model.addTriple(TripleFactory.triple(NmxFieldFactory.loadResource("Network:Station01/view"),
      NmxFieldFactory.loadResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#_1"), entry, false));
    return model;
  }

  private static void assertSameTriples(RdfModelReadOnly expected, RdfModelReadOnly actual)
  {
    // Set equality ignores order, but field equality alone would not show a field read back as
    // another class, so the classes are compared next.
    assertEquals(new HashSet<Triple>(expected.getTriples()), new HashSet<Triple>(actual.getTriples()));
    List<String> expectedClasses = new ArrayList<String>();
    List<String> actualClasses = new ArrayList<String>();
    for (Triple triple : expected)
      expectedClasses.add(triple + " " + triple.getSubjectField().getClass() + triple.getPredicateField().getClass() + triple.getObjectField().getClass());
    // Each triple is fetched by its subject and predicate, so both lists follow the iteration
    // order of the expected model. This works because no subject-predicate pair repeats in the
    // sample.
    for (Triple triple : expected)
    {
      Triple read = actual.getSingleTriple(triple.getSubjectField(), triple.getPredicateField());
      actualClasses.add(read + " " + read.getSubjectField().getClass() + read.getPredicateField().getClass() + read.getObjectField().getClass());
    }
    assertEquals(expectedClasses, actualClasses);
  }

  @Test
  public void turtleReadsBackWhatItWrites() throws Exception
  {
    RdfModel model = sample();
    byte[] turtle = new TurtleWriter(false).write(model);
    assertSameTriples(model, new TurtleReader(turtle).getTriples());
    // The factory gets only the bytes and must recognise them as Turtle.
    assertSameTriples(model, RdfReaderWriterFactory.getReader(turtle).getTriples());
  }

  @Test
  public void binaryReadsBackWhatItWrites() throws Exception
  {
    RdfModel model = sample();
    byte[] binary = new BinaryRdfWriter().write(model);
    assertSameTriples(model, new BinaryRdfReader(new ByteArrayInputStream(binary)).getTriples());
    // Here the factory must recognise the same kind of bytes as binary RDF.
    assertSameTriples(model, RdfReaderWriterFactory.getReader(binary).getTriples());
  }

  @Test
  public void handWrittenTurtleGivesTypedFields() throws Exception
  {
    // The ';' repeats the dhcp subject, giving three triples: the gain value, the dhcp value and
    // the dhcp type.
    String text = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
      + "# a comment\n"
      + "<Network:Station01/config/gain> rdf:value 12 .\n"
      + "<Network:Station01/config/dhcp> rdf:value true ; rdf:type <http://nmx.ca/schema/types/Enable> .\n";
    RdfModel model = new TurtleReader(text.getBytes("UTF-8")).getTriples();
    assertEquals(3, model.size());
    NmxField gain = model.getValue(NmxFieldFactory.loadResource("Network:Station01/config/gain"));
    assertTrue(gain.isNumber());
    // The plain literal 12 is read as a number field.
    assertEquals(12, ((NmxNumber) gain).intValue());
    assertEquals(NmxBoolean.TRUE, model.getValue(NmxFieldFactory.loadResource("Network:Station01/config/dhcp")));
  }
}
