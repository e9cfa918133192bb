package ca.syberia.rdf.turtle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;

/**
 * Reads Turtle (UTF-8) into the project's field classes; see {@link TurtleParser} for the
 * mapping. Only the triples of the document are returned: directives give none.
 */
public class TurtleReader implements RdfReader
{
  private final byte[] m_content;


  /**
   * A reader for {@link #read(InputStream)} and {@link #readTriples(InputStream)}.
   */
  public TurtleReader()
  {
    m_content = null;
  }


  /**
   * A reader of the given document, parsed by {@link #getTriples()}.
   */
  public TurtleReader(byte[] content)
  {
    m_content = content;
  }


  @Override
  public RdfModel getTriples() throws IOException
  {
    if (m_content == null)
      throw new IllegalStateException("This reader was built without content");
    return RdfModelFactory.load(parse(m_content));
  }


  @Override
  public RdfModel read(InputStream in) throws IOException
  {
    return RdfModelFactory.load(readTriples(in));
  }


  @Override
  public Collection<Triple> readTriples(InputStream in) throws IOException
  {
    return parse(in.readAllBytes());
  }


  private static Collection<Triple> parse(byte[] content) throws IOException
  {
    Collection<Triple> triples = new LinkedHashSet<>();
    new TurtleParser(new String(content, StandardCharsets.UTF_8), triples).parse();
    return new ArrayList<>(triples);
  }
}
