/*
 * Decodes the binary RDF form into triples. The header is checked on the raw stream, then the rest
 * is inflated and read record by record until the end tag. Each record's tag gives the triple's
 * literal flag and is followed by three field references, resolved against a table that grows as
 * new fields appear, so a number can only point at a field already read. Content given to the
 * constructor is held and parsed on each getTriples call, while read and readTriples parse the
 * stream they are handed.
 */
package ca.syberia.rdf.brdf;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

/**
 * Reads the binary RDF form written by {@link BinaryRdfWriter}. Built with a stream, it takes the
 * whole content at once and parses it in {@link #getTriples()}.
 */
public class BinaryRdfReader implements RdfReader
{
  /**
   * Null only when built with the no-argument constructor, in which case getTriples throws.
   */
  private final byte[] m_content;


  /**
   * A reader for {@link #read(InputStream)} and {@link #readTriples(InputStream)}.
   */
  public BinaryRdfReader()
  {
    m_content = null;
  }


  /**
   * Reads the stream to its end (without closing it); {@link #getTriples()} parses it.
   */
  public BinaryRdfReader(InputStream in) throws IOException
  {
    // The whole stream is held in memory.
    m_content = in.readAllBytes();
  }


  /**
   * @return true when the content starts with the binary RDF header
   */
  public static boolean isBinaryRdf(byte[] content)
  {
    return BinaryRdfFormat.hasMagic(content);
  }


  @Override
  public RdfModel getTriples() throws IOException
  {
    if (m_content == null)
      throw new IllegalStateException("This reader was built without content");
    // Each call decodes the held bytes afresh, so repeated calls build separate models.
    return RdfModelFactory.load(decode(new ByteArrayInputStream(m_content)));
  }


  @Override
  public RdfModel read(InputStream in) throws IOException
  {
    return RdfModelFactory.load(readTriples(in));
  }


  @Override
  public Collection<Triple> readTriples(InputStream in) throws IOException
  {
    return decode(in);
  }


  private static List<Triple> decode(InputStream stream) throws IOException
  {
    // The header is written uncompressed, so it is read from the raw stream before the inflater
    // wraps it; DataInputStream does not buffer, so only the magic and version bytes are taken.
    BinaryRdfFormat.readHeader(new DataInputStream(stream));
    Inflater inflater = new Inflater();
    try
    {
      InputStream body = new InflaterInputStream(stream, inflater, 8192);
      return decodeRecords(new DataInputStream(new BufferedInputStream(body, 8192)));
    }
    catch (ZipException e)
    {
      // A ZipException from the inflater, such as bad deflate data or a checksum mismatch, is
      // reported as an IOException that keeps the cause.
      throw new IOException("Binary RDF is corrupt: " + e.getMessage(), e);
    }
    finally
    {
      // Releases the inflater's native memory even when decoding fails.
      inflater.end();
    }
  }


  private static List<Triple> decodeRecords(DataInputStream in) throws IOException
  {
    BinaryRdfFieldLoader loader = BinaryRdfFieldLoader.get(false);
    List<NmxField> table = new ArrayList<>();
    List<Triple> triples = new ArrayList<>();
    while (true)
    {
      // read returns -1 at the end of the stream, so the end tag (0) is tested first and any
      // negative value means the body stopped before its end tag.
      int tag = in.read();
      if (tag == BinaryRdfFormat.TAG_END)
      {
        // reading on to the end of the deflate stream checks its checksum and length
        if (in.read() >= 0)
          throw new IOException("Binary RDF has data after its last record");
        return triples;
      }
      if (tag < 0)
        throw new IOException("Binary RDF is truncated after " + triples.size() + " triples");
      if (tag != BinaryRdfFormat.TAG_RESOURCE && tag != BinaryRdfFormat.TAG_LITERAL)
        throw new IOException("Binary RDF has an unknown record " + tag + " after " + triples.size() + " triples");
      NmxField s = readField(in, loader, table);
      NmxField p = readField(in, loader, table);
      NmxField o = readField(in, loader, table);
      triples.add(TripleFactory.triple(s, p, o, tag == BinaryRdfFormat.TAG_LITERAL));
    }
  }


  private static NmxField readField(DataInputStream in, BinaryRdfFieldLoader loader, List<NmxField> table)
      throws IOException
  {
    int number = BinaryRdfFormat.readVarint(in);
    if (number == BinaryRdfFormat.NEW_FIELD)
    {
      NmxField field = loader.load(in);
      if (field == null)
        throw new IOException("Binary RDF has an invalid field record");
      table.add(field);
      return field;
    }
    // References run from 1 to the table size; with three fields read, reference 2 gives
    // table.get(1) and reference 4 is rejected.
    if (number > table.size())
      throw new IOException("Binary RDF refers to field " + number + " of " + table.size());
    return table.get(number - 1);
  }
}
