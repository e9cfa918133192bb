package ca.syberia.web;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleWriter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * {@link RdfHttpClient} over a {@link GenericHttpClient}. Sends {@code Accept: <acceptType>} and
 * {@code Connection: close} with every request and posts models in the accept type (binary RDF
 * for {@link #TYPE_BRDF}, Turtle otherwise). Replies are parsed by their own content type, since a
 * server may answer in another format than the one asked for.
 */
public class RdfHttpClientImpl implements RdfHttpClient
{
  private final GenericHttpClient m_client;
  private final String m_acceptType;


  /**
   * @param client the transport
   * @param acceptType media type asked for and posted ({@link #TYPE_TURTLE} when null)
   * @param initialBase initial RDF base URI, may be null; not kept (see {@link #setBase})
   */
  public RdfHttpClientImpl(GenericHttpClient client, String acceptType, String initialBase)
  {
    if (client == null)
      throw new IllegalArgumentException("client must not be null");
    m_client = client;
    m_acceptType = (acceptType == null) ? TYPE_TURTLE : acceptType;
    m_client.setRequestHeader("Accept", m_acceptType);
    m_client.setRequestHeader("Connection", "close");
  }


  /**
   * Does nothing: the readers and writers used here resolve no relative URIs, so neither parsing
   * nor posting depends on the base.
   */
  @Override
  public void setBase(String uriBase)
  {
  }


  @Override
  public void get() throws IOException
  {
    m_client.get();
  }


  @Override
  public void post() throws IOException
  {
    m_client.post(new byte[0], null);
  }


  @Override
  public void post(RdfModelReadOnly rdf) throws IOException
  {
    RdfWriter writer = TYPE_BRDF.equals(m_acceptType) ? new BinaryRdfWriter() : new TurtleWriter(false);
    m_client.post(rdf.write(writer), m_acceptType);
  }


  @Override
  public void end()
  {
    m_client.end();
  }


  @Override
  public boolean isResultOK()
  {
    int code = m_client.getResponseCode();
    return (code >= 200) && (code < 300);
  }


  @Override
  public boolean hasContent()
  {
    byte[] body = m_client.getResponseBody();
    return (body != null) && (body.length > 0);
  }


  @Override
  public int getResponseCode()
  {
    return m_client.getResponseCode();
  }


  @Override
  public String getResponseMessage()
  {
    return m_client.getResponseMessage();
  }


  /**
   * Decodes with the charset of the content type, UTF-8 when none or unknown.
   */
  @Override
  public String getResponseBodyAsString()
  {
    byte[] body = m_client.getResponseBody();
    if (body == null)
      return null;
    return new String(body, getCharset(m_client.getResponseContentType()));
  }


  @Override
  public RdfModel getResponseRdf() throws IOException
  {
    byte[] body = m_client.getResponseBody();
    if ((body == null) || (body.length == 0))
      return null;
    String mediaType = getMediaType(m_client.getResponseContentType());
    try
    {
      RdfReader reader = (mediaType == null) ? null : RdfReaderWriterFactory.getReader(mediaType, body);
      if (reader == null)
        reader = RdfReaderWriterFactory.getReader(body);
      if (reader == null)
        throw new IOException("Unrecognised RDF reply from " + m_client.getUrl() + " (" + mediaType + ')');
      return reader.getTriples();
    }
    catch (RuntimeException e)
    {
      // Callers handle unparseable replies as IOExceptions.
      throw new IOException("Could not parse RDF reply from " + m_client.getUrl() + ": " + e, e);
    }
  }


  @Override
  public void setUseHTTPOneDotZero()
  {
    m_client.setUseHTTPOneDotZero();
  }


  /**
   * @return the content type without parameters, lower case, or null
   */
  private static String getMediaType(String contentType)
  {
    if (contentType == null)
      return null;
    int semicolon = contentType.indexOf(';');
    String type = ((semicolon < 0) ? contentType : contentType.substring(0, semicolon)).trim();
    return type.isEmpty() ? null : type.toLowerCase(Locale.ROOT);
  }


  private static Charset getCharset(String contentType)
  {
    if (contentType != null)
    {
      for (String parameter : contentType.split(";"))
      {
        String p = parameter.trim();
        if (p.regionMatches(true, 0, "charset=", 0, 8))
        {
          String name = p.substring(8).trim().replace("\"", "");
          try
          {
            return Charset.forName(name);
          }
          catch (RuntimeException e)
          {
            break;
          }
        }
      }
    }
    return StandardCharsets.UTF_8;
  }


  @Override
  public String toString()
  {
    return "RdfHttpClientImpl[" + m_acceptType + ", " + m_client + ']';
  }
}
