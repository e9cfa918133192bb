package ca.syberia.rdf;

import java.io.DataOutputStream;
import java.io.IOException;

import ca.syberia.rdf.brdf.BinaryRdfWriter;

/**
 * Writes a whole model for the start-up cache in the binary RDF form, which reads back exactly
 * through {@link SuperRdfReader}.
 */
public class SuperRdfWriter
{
  public SuperRdfWriter() {}


  /**
   * Writes the model to the stream without closing it.
   */
  public void write(RdfModelReadOnly model, DataOutputStream out) throws IOException
  {
    out.write(new BinaryRdfWriter().write(model));
  }
}
