package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link GenericHttpClient} over {@link HttpURLConnection}. The whole reply body is read before a
 * request returns, error replies (4xx, 5xx) included.
 * <p>
 * HttpURLConnection always speaks HTTP/1.1; {@link #setUseHTTPOneDotZero()} therefore sends
 * {@code Connection: close} and closes the connection after each exchange. Request bodies are
 * always sent with a fixed Content-Length, never chunked. Connect timeout 10 s, read timeout
 * 120 s.
 */
public class HttpClient implements GenericHttpClient
{
  protected static final int CONNECT_TIMEOUT_MILLIS = 10000;
  protected static final int READ_TIMEOUT_MILLIS = 120000;

  private static final byte[] EMPTY = new byte[0];

  private final URL m_url;
  private final Map<String, String> m_requestHeaders = new LinkedHashMap<String, String>();
  private volatile boolean m_httpOneDotZero = false;

  private int m_responseCode = -1;
  private String m_responseMessage;
  private String m_responseContentType;
  private byte[] m_responseBody;


  /**
   * @throws MalformedURLException if the URL cannot be parsed
   */
  public HttpClient(String url) throws MalformedURLException
  {
    m_url = new URL(url);
  }


  @Override
  public String getUrl()
  {
    return m_url.toString();
  }


  /**
   * @return the parsed URL
   */
  protected URL getURL()
  {
    return m_url;
  }


  @Override
  public synchronized void setRequestHeader(String name, String value)
  {
    if (value == null)
      m_requestHeaders.remove(name);
    else
      m_requestHeaders.put(name, value);
  }


  /**
   * @return a copy of the headers sent with every request
   */
  protected synchronized Map<String, String> getRequestHeaders()
  {
    return Collections.unmodifiableMap(new LinkedHashMap<String, String>(m_requestHeaders));
  }


  @Override
  public void setUseHTTPOneDotZero()
  {
    m_httpOneDotZero = true;
  }


  @Override
  public void get() throws IOException
  {
    execute("GET", null, null);
  }


  @Override
  public void post(byte[] body, String contentType) throws IOException
  {
    execute("POST", body == null ? EMPTY : body, contentType);
  }


  /**
   * Performs one exchange and stores the response through
   * {@link #setResponse(int, String, String, byte[])}. Subclasses may replace the transport here.
   *
   * @param body the request body, or null for a request without one
   */
  protected void execute(String method, byte[] body, String contentType) throws IOException
  {
    end();
    URLConnection urlConnection = m_url.openConnection();
    if (!(urlConnection instanceof HttpURLConnection))
      throw new IOException("Not an HTTP URL: " + m_url);
    HttpURLConnection connection = (HttpURLConnection)urlConnection;
    boolean done = false;
    try
    {
      connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
      connection.setReadTimeout(READ_TIMEOUT_MILLIS);
      connection.setUseCaches(false);
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> header : getRequestHeaders().entrySet())
        connection.setRequestProperty(header.getKey(), header.getValue());
      if (m_httpOneDotZero)
        connection.setRequestProperty("Connection", "close");
      if (body != null)
      {
        if (contentType != null)
          connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try
        {
          out.write(body);
        }
        finally
        {
          out.close();
        }
      }

      int code = connection.getResponseCode();
      if (code < 0)
        throw new IOException("Invalid HTTP response from " + m_url);
      InputStream in = (code >= HttpURLConnection.HTTP_BAD_REQUEST)
          ? connection.getErrorStream() : connection.getInputStream();
      byte[] bytes = EMPTY;
      if (in != null)
      {
        try
        {
          bytes = in.readAllBytes();
        }
        finally
        {
          in.close();
        }
      }
      setResponse(code, connection.getResponseMessage(), connection.getContentType(), bytes);
      done = true;
    }
    finally
    {
      // A fully read stream lets the connection be reused, unless HTTP/1.0 behaviour is asked for
      // or the exchange failed.
      if (!done || m_httpOneDotZero)
        connection.disconnect();
    }
  }


  /**
   * Stores the response of the exchange just made.
   */
  protected synchronized void setResponse(int code, String message, String contentType, byte[] body)
  {
    m_responseCode = code;
    m_responseMessage = message;
    m_responseContentType = contentType;
    m_responseBody = (body == null) ? EMPTY : body;
  }


  @Override
  public synchronized int getResponseCode()
  {
    return m_responseCode;
  }


  @Override
  public synchronized String getResponseMessage()
  {
    return m_responseMessage;
  }


  @Override
  public synchronized String getResponseContentType()
  {
    return m_responseContentType;
  }


  @Override
  public synchronized byte[] getResponseBody()
  {
    return m_responseBody;
  }


  @Override
  public synchronized void end()
  {
    m_responseCode = -1;
    m_responseMessage = null;
    m_responseContentType = null;
    m_responseBody = null;
  }


  @Override
  public String toString()
  {
    return getClass().getSimpleName() + '[' + m_url + ']';
  }
}
