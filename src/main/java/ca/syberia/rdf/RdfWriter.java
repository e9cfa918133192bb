package ca.syberia.rdf;

import java.io.IOException;

/**
 * Writes a model in one RDF serialisation.
 */
public interface RdfWriter
{
  /**
   * @return the serialised triples of the model
   */
  byte[] write(RdfModelReadOnly model) throws IOException;
}
