package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Reads triples in one RDF serialisation. A reader built with its content answers
 * {@link #getTriples()}; any reader parses streams with {@link #read(InputStream)} and
 * {@link #readTriples(InputStream)}. Streams are read to their end and left open.
 */
public interface RdfReader
{
  /**
   * @return a new mutable model of the content given at construction
   * @throws IOException when the content cannot be parsed
   * @throws IllegalStateException when the reader was built without content
   */
  RdfModel getTriples() throws IOException;


  /**
   * @return a new mutable model of the triples in the stream
   */
  RdfModel read(InputStream in) throws IOException;


  /**
   * @return the triples in the stream, in document order, without duplicates
   */
  Collection<Triple> readTriples(InputStream in) throws IOException;
}
