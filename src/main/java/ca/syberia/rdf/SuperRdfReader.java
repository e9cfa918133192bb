package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole model written by {@link SuperRdfWriter}, or the same model as Turtle text (as the
 * schema file ships): the format is told from the first bytes.
 */
public class SuperRdfReader
{
  public SuperRdfReader() {}


  /**
   * Reads the stream to its end without closing it.
   *
   * @return a new mutable model
   */
  public RdfModel read(InputStream in) throws IOException
  {
    return RdfReaderWriterFactory.getReader(in.readAllBytes()).getTriples();
  }
}
