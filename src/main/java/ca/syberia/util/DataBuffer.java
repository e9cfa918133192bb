package ca.syberia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The whole content of a stream, read into memory.
 */
public class DataBuffer
{
  private final byte[] m_buffer;


  /**
   * Reads the stream. The stream is not closed.
   *
   * @param length the number of bytes to read, or a negative value to read to the end of the stream
   * @throws EOFException if the stream ends before length bytes
   */
  public DataBuffer(InputStream in, int length) throws IOException
  {
    if (length < 0)
    {
      m_buffer = in.readAllBytes();
    }
    else
    {
      m_buffer = in.readNBytes(length);
      if (m_buffer.length < length)
        throw new EOFException("Stream ended after " + m_buffer.length + " of " + length + " bytes");
    }
  }


  /**
   * @return the bytes read (not a copy)
   */
  public byte[] getBuffer()
  {
    return m_buffer;
  }
}
