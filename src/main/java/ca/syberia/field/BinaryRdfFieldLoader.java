/*
 * Encodes and decodes NmxField values as tagged binary records. write picks a tag by testing the
 * field's class in a fixed order, then writes the content. read switches on the tag and rebuilds
 * the field, recursing for MultiField parts and for the base of an indexed field. The two shared
 * instances differ only in how an invalid record is reported. Its private exception is caught in
 * load and either rethrown as a plain IOException or turned into null, while ordinary read errors
 * such as end of stream pass through either way. Length and depth limits bound allocation and
 * recursion on corrupt input.
 */
package ca.syberia.field;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the binary records written by NmxField.write. A record is a one-byte class tag followed
 * by its content; strings are an int byte count and UTF-8 bytes. Nested fields (MultiField parts,
 * the base of an indexed field) are records themselves.
 */
public final class BinaryRdfFieldLoader
{
  /**
   * These numbers are the stored format. Changing one makes records that were already written
   * unreadable or misread.
   */
  private static final int TAG_BLANK = 1;
  private static final int TAG_RESOURCE = 2;
  private static final int TAG_STRING = 3;
  private static final int TAG_INT = 4;
  private static final int TAG_LONG = 5;
  private static final int TAG_FLOAT = 6;
  private static final int TAG_DOUBLE = 7;
  private static final int TAG_FALSE = 8;
  private static final int TAG_TRUE = 9;
  private static final int TAG_MULTI = 10;
  private static final int TAG_INSTRUMENT_ID = 11;
  private static final int TAG_INDEXED = 12;
  private static final int TAG_SEQUENCE = 13;

  /** Upper bound on string bytes and MultiField parts, against corrupt records. */
  private static final int MAX_LENGTH = 64 * 1024 * 1024;
  /**
   * The root record is read at depth 0 and the check is depth > MAX_DEPTH. Nesting down to depth
   * 64 is therefore accepted, and a record at depth 65 is rejected.
   */
  private static final int MAX_DEPTH = 64;

  /**
   * Both instances hold no state besides the flag, so one instance of each serves all callers.
   */
  private static final BinaryRdfFieldLoader LENIENT = new BinaryRdfFieldLoader(false);
  private static final BinaryRdfFieldLoader STRICT = new BinaryRdfFieldLoader(true);

  private final boolean m_strict;


  private BinaryRdfFieldLoader(boolean strict)
  {
    m_strict = strict;
  }


  /**
   * @param strict when true an invalid record throws an IOException; when false load returns null
   */
  public static BinaryRdfFieldLoader get(boolean strict)
  {
    return strict ? STRICT : LENIENT;
  }


  /**
   * Reads one field record.
   *
   * @return the field, or null for an invalid record (non-strict loader)
   * @throws IOException on a read error or end of stream, or an invalid record (strict loader)
   */
  public NmxField load(DataInputStream in) throws IOException
  {
    // Only InvalidRecordException is caught. An EOFException or other read error propagates even
    // from the lenient loader.
    try
    {
      return read(in, 0);
    }
    catch (InvalidRecordException e)
    {
      // The strict loader rethrows with the message only, so the cause is not kept.
      if (m_strict)
        throw new IOException(e.getMessage());
      return null;
    }
  }


  private NmxField read(DataInputStream in, int depth) throws IOException
  {
    // After any invalid record the stream is left partway through it, so a caller of the lenient
    // loader cannot simply continue with the next record.
    if (depth > MAX_DEPTH)
      throw new InvalidRecordException("fields nested too deeply");
    // The tag is 0 to 255. Zero and any value above 13 reach the default branch.
    int tag = in.readUnsignedByte();
    try
    {
      switch (tag)
      {
        case TAG_BLANK:
          return TokenConstants.BLANK_TOKEN;
        case TAG_RESOURCE:
          return new NmxResource(readString(in));
        case TAG_STRING:
          return NmxString.get(readString(in));
        case TAG_INT:
          return NmxNumber.get(in.readInt());
        case TAG_LONG:
          return NmxNumber.get(in.readLong());
        case TAG_FLOAT:
          return NmxNumber.get(in.readFloat());
        case TAG_DOUBLE:
          return NmxNumber.get(in.readDouble());
        case TAG_FALSE:
          return NmxBoolean.FALSE;
        case TAG_TRUE:
          return NmxBoolean.TRUE;
        case TAG_MULTI:
        {
          // A count of 0 or less is rejected, matching MultiField.get, which refuses an empty
          // array. The upper bound is 64 × 1024 × 1024 = 67,108,864 parts.
          int n = in.readInt();
          if (n <= 0 || n > MAX_LENGTH)
            throw new InvalidRecordException("bad part count " + n);
          NmxField[] fields = new NmxField[n];
          for (int i = 0; i < n; i++)
            fields[i] = read(in, depth + 1);
          return MultiField.get(fields);
        }
        case TAG_INSTRUMENT_ID:
        {
          // The fields are read in the order write uses: network, station, then model. The joined
          // "network:station" text is checked before the id is built.
          String network = readString(in);
          String station = readString(in);
          int model = in.readInt();
          if (!NmxFieldHelper.isInstrumentIdText(network + ":" + station))
            throw new InvalidRecordException("bad instrument id " + network + ":" + station);
          return new NmxInstrumentId(network, station, model);
        }
        case TAG_INDEXED:
        {
          // The style byte is passed on unchecked. The AlgorithmToken constructor turns any value
          // but STYLE_LITERAL into the resource style unless the base is a literal, so style 7
          // with a resource base becomes 0.
          int style = in.readUnsignedByte();
          int index = in.readInt();
          NmxField base = read(in, depth + 1);
          return new AlgorithmToken(base, index, style);
        }
        case TAG_SEQUENCE:
          return new RdfSequenceToken(in.readInt());
        default:
          throw new InvalidRecordException("unknown field tag " + tag);
      }
    }
    catch (IllegalArgumentException e)
    {
      // An IllegalArgumentException from a constructor or factory becomes an invalid record, so
      // the lenient loader returns null for it instead of throwing.
      throw new InvalidRecordException(e.getMessage());
    }
  }


  private static String readString(DataInputStream in) throws IOException
  {
    int n = in.readInt();
    // A negative length is rejected. A count larger than the bytes left makes readFully throw
    // EOFException, which is not treated as an invalid record.
    if (n < 0 || n > MAX_LENGTH)
      throw new InvalidRecordException("bad string length " + n);
    byte[] bytes = new byte[n];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }


  /**
   * The writing side, called by NmxField.write.
   */
  static void write(NmxField f, DataOutputStream out) throws IOException
  {
    // BLANK_TOKEN is matched by identity and tested first, so any other field object equal to it
    // falls to the later branches.
    if (f == TokenConstants.BLANK_TOKEN)
      out.writeByte(TAG_BLANK);
    else if (f instanceof AlgorithmToken)
    {
      AlgorithmToken t = (AlgorithmToken) f;
      // Style and index are written before the base, which is the order read expects.
      out.writeByte(TAG_INDEXED);
      out.writeByte(t.getStyle());
      out.writeInt(t.getIndex());
      write(t.getBase(), out);
    }
    else if (f instanceof RdfSequenceToken)
    {
      out.writeByte(TAG_SEQUENCE);
      out.writeInt(f.getIndex());
    }
    else if (f instanceof MultiField)
    {
      // getFields returns a copy, so the count and the parts written come from the same array.
      NmxField[] fields = ((MultiField) f).getFields();
      out.writeByte(TAG_MULTI);
      out.writeInt(fields.length);
      for (NmxField part : fields)
        write(part, out);
    }
    else if (f instanceof NmxInstrumentId)
    {
      NmxInstrumentId id = (NmxInstrumentId) f;
      out.writeByte(TAG_INSTRUMENT_ID);
      writeString(id.getNetwork(), out);
      writeString(id.getStation(), out);
      out.writeInt(id.getModel());
    }
    else if (f instanceof NmxNumber)
    {
      NmxNumber n = (NmxNumber) f;
      // Any kind other than int, long or float is written as a double.
      switch (n.getKind())
      {
        case NmxNumber.KIND_INT:
          out.writeByte(TAG_INT);
          out.writeInt(n.intValue());
          break;
        case NmxNumber.KIND_LONG:
          out.writeByte(TAG_LONG);
          out.writeLong(n.longValue());
          break;
        case NmxNumber.KIND_FLOAT:
          out.writeByte(TAG_FLOAT);
          out.writeFloat(n.floatValue());
          break;
        default:
          out.writeByte(TAG_DOUBLE);
          out.writeDouble(n.doubleValue());
          break;
      }
    }
    else if (f instanceof NmxBoolean)
      out.writeByte(((NmxBoolean) f).is() ? TAG_TRUE : TAG_FALSE);
    else
    {
      // NmxString, plain resources and any other field by its literal-ness
      out.writeByte(f.isLiteral() ? TAG_STRING : TAG_RESOURCE);
      // The fallback is reached only after the indexed, sequence, multi, id, number and boolean
      // classes are ruled out. A literal of any other class is read back as an NmxString, so its
      // class and datatype are not kept.
      writeString(f.getString(), out);
    }
  }


  /**
   * The length prefix counts UTF-8 bytes, not characters, so "é" is written with length 2.
   */
  private static void writeString(String s, DataOutputStream out) throws IOException
  {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }


  /**
   * Subclassing IOException lets it pass through the throws clauses of read and readString until
   * load catches it by type.
   */
  private static final class InvalidRecordException extends IOException
  {
    private static final long serialVersionUID = 1L;


    InvalidRecordException(String message)
    {
      super(message);
    }
  }
}
