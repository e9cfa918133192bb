package ca.syberia.rdf.brdf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Layout of the binary RDF form.
 * <p>
 * Header: the bytes {@code B7 'B' 'R' 'D' 'F'} and a version byte, uncompressed. The rest is one
 * zlib (deflate) stream of records: per triple a tag ({@link #TAG_RESOURCE} or {@link #TAG_LITERAL},
 * the triple's literal flag) and its subject, predicate and object; {@link #TAG_END} closes it. Each field is a varint reference: 0
 * means a new field follows as written by {@code NmxField.write} and takes the next number in the
 * table (1, 2, ...); n &gt; 0 repeats the n-th field of the table. Fields share a number only
 * when their written bytes are the same, so every field reads back with its own class and kind.
 */
final class BinaryRdfFormat
{
  static final byte[] MAGIC = { (byte) 0xB7, 'B', 'R', 'D', 'F' };
  static final int VERSION = 1;

  static final int TAG_END = 0;
  static final int TAG_RESOURCE = 1;
  static final int TAG_LITERAL = 2;

  static final int NEW_FIELD = 0;


  private BinaryRdfFormat() {}


  /**
   * @return true when the content starts with the binary RDF magic
   */
  static boolean hasMagic(byte[] content)
  {
    if (content == null || content.length < MAGIC.length)
      return false;
    for (int i = 0; i < MAGIC.length; i++)
    {
      if (content[i] != MAGIC[i])
        return false;
    }
    return true;
  }


  static void writeHeader(DataOutputStream out) throws IOException
  {
    out.write(MAGIC);
    out.writeByte(VERSION);
  }


  static void readHeader(DataInputStream in) throws IOException
  {
    byte[] head = new byte[MAGIC.length];
    try
    {
      in.readFully(head);
    }
    catch (EOFException e)
    {
      throw new IOException("Not binary RDF: content too short for the header");
    }
    if (!hasMagic(head))
      throw new IOException("Not binary RDF: wrong header");
    int version = in.read();
    if (version != VERSION)
      throw new IOException("Unsupported binary RDF version " + version);
  }


  /**
   * Writes a non-negative int in 7-bit groups, low group first.
   */
  static void writeVarint(DataOutputStream out, int value) throws IOException
  {
    while ((value & ~0x7F) != 0)
    {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }


  static int readVarint(DataInputStream in) throws IOException
  {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7)
    {
      int b = in.read();
      if (b < 0)
        throw new EOFException("Binary RDF ends inside a record");
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0)
      {
        if (value < 0)
          throw new IOException("Binary RDF has a negative number");
        return value;
      }
    }
    throw new IOException("Binary RDF has a malformed number");
  }
}
