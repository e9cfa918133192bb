package ca.syberia.rdf.brdf;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;

/**
 * Writes a model in the compact binary RDF form read by {@link BinaryRdfReader}. Every triple comes
 * back exactly: its literal flag and each field with its class (see {@link BinaryRdfFormat}).
 */
public class BinaryRdfWriter implements RdfWriter
{
  public BinaryRdfWriter() {}


  @Override
  public byte[] write(RdfModelReadOnly model) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(64, model.size() * 4));
    DataOutputStream header = new DataOutputStream(bytes);
    BinaryRdfFormat.writeHeader(header);
    header.flush();
    Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    try
    {
      DeflaterOutputStream body = new DeflaterOutputStream(bytes, deflater, 8192);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(body, 8192));
      Encoder encoder = new Encoder(out);
      for (Triple t : model)
        encoder.writeTriple(t);
      out.writeByte(BinaryRdfFormat.TAG_END);
      out.flush();
      body.finish();
    }
    finally
    {
      deflater.end();
    }
    return bytes.toByteArray();
  }


  /**
   * Writes triples to one stream, numbering each distinct field the first time it is written.
   */
  private static final class Encoder
  {
    private final DataOutputStream m_out;
    private final Map<FieldBytes, Integer> m_byBytes = new HashMap<>();
    private final ByteArrayOutputStream m_scratch = new ByteArrayOutputStream(64);
    private final DataOutputStream m_scratchOut = new DataOutputStream(m_scratch);


    Encoder(DataOutputStream out)
    {
      m_out = out;
    }


    void writeTriple(Triple t) throws IOException
    {
      m_out.writeByte(t.isLiteral() ? BinaryRdfFormat.TAG_LITERAL : BinaryRdfFormat.TAG_RESOURCE);
      writeField(t.getSubjectField());
      writeField(t.getPredicateField());
      writeField(t.getObjectField());
    }


    private void writeField(NmxField field) throws IOException
    {
      if (field == null)
        throw new IOException("Cannot write a triple with a missing field");
      m_scratch.reset();
      field.write(m_scratchOut);
      m_scratchOut.flush();
      FieldBytes key = new FieldBytes(m_scratch.toByteArray());
      Integer number = m_byBytes.putIfAbsent(key, m_byBytes.size() + 1);
      if (number == null)
      {
        BinaryRdfFormat.writeVarint(m_out, BinaryRdfFormat.NEW_FIELD);
        m_out.write(key.m_bytes);
      }
      else
        BinaryRdfFormat.writeVarint(m_out, number);
    }
  }


  /**
   * The written form of a field, compared by content.
   */
  private static final class FieldBytes
  {
    final byte[] m_bytes;
    private final int m_hash;


    FieldBytes(byte[] bytes)
    {
      m_bytes = bytes;
      // FNV-1a: records differ in a few bytes, which a 31-polynomial hash maps onto few values
      int h = 0x811C9DC5;
      for (byte b : bytes)
        h = (h ^ (b & 0xFF)) * 0x01000193;
      m_hash = h;
    }


    @Override
    public boolean equals(Object o)
    {
      return o instanceof FieldBytes && Arrays.equals(m_bytes, ((FieldBytes) o).m_bytes);
    }


    @Override
    public int hashCode()
    {
      return m_hash;
    }
  }
}
