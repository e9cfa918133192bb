package ca.syberia.web;

import ca.syberia.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

/**
 * Decorator that repeats a request when it fails with an {@link IOException} or is answered 503
 * (Service Unavailable): at most {@value #MAX_ATTEMPTS} attempts, with a short pause growing from
 * {@value #FIRST_PAUSE_MILLIS} ms between them. After the last attempt the I/O error is thrown
 * (naming the remote system) or the 503 response is left for the caller.
 * <p>
 * POSTs are repeated too, so a request whose reply was lost may reach the server twice.
 */
public class HttpRetryClient implements GenericHttpClient
{
  private static final int MAX_ATTEMPTS = 3;
  private static final long FIRST_PAUSE_MILLIS = 500;

  private final GenericHttpClient m_client;
  private volatile String m_remoteEnglishName;


  public HttpRetryClient(GenericHttpClient client)
  {
    if (client == null)
      throw new IllegalArgumentException("client must not be null");
    m_client = client;
  }


  /**
   * Sets the English name of the remote system, used in messages.
   */
  public void setRemoteEnglishName(String name)
  {
    m_remoteEnglishName = name;
  }


  private String getRemoteName()
  {
    String name = m_remoteEnglishName;
    return (name == null) ? m_client.getUrl() : name + " (" + m_client.getUrl() + ')';
  }


  @Override
  public String getUrl()
  {
    return m_client.getUrl();
  }


  @Override
  public void setRequestHeader(String name, String value)
  {
    m_client.setRequestHeader(name, value);
  }


  @Override
  public void setUseHTTPOneDotZero()
  {
    m_client.setUseHTTPOneDotZero();
  }


  @Override
  public void get() throws IOException
  {
    execute(null, null, false);
  }


  @Override
  public void post(byte[] body, String contentType) throws IOException
  {
    execute(body, contentType, true);
  }


  private void execute(byte[] body, String contentType, boolean post) throws IOException
  {
    String method = post ? "POST" : "GET";
    long pause = FIRST_PAUSE_MILLIS;
    for (int attempt = 1; ; attempt++)
    {
      boolean last = (attempt >= MAX_ATTEMPTS);
      try
      {
        if (post)
          m_client.post(body, contentType);
        else
          m_client.get();
        if (last || (m_client.getResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE))
          return;
        Log.warning(this, 1, getRemoteName() + " is unavailable (503) for " + method + ", attempt "
            + attempt + " of " + MAX_ATTEMPTS + "; retrying");
      }
      catch (IOException e)
      {
        if (last)
          throw new IOException("Could not " + method + " " + getRemoteName() + " after "
              + MAX_ATTEMPTS + " attempts: " + e.getMessage(), e);
        Log.warning(this, 2, "Could not " + method + " " + getRemoteName() + ", attempt " + attempt
            + " of " + MAX_ATTEMPTS + " (" + e + "); retrying");
      }
      m_client.end();
      try
      {
        Thread.sleep(pause);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        InterruptedIOException ie = new InterruptedIOException("Interrupted while retrying " + getRemoteName());
        ie.initCause(e);
        throw ie;
      }
      pause *= 2;
    }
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


  @Override
  public String getResponseContentType()
  {
    return m_client.getResponseContentType();
  }


  @Override
  public byte[] getResponseBody()
  {
    return m_client.getResponseBody();
  }


  @Override
  public void end()
  {
    m_client.end();
  }


  @Override
  public String toString()
  {
    return "HttpRetryClient[" + m_client + ']';
  }
}
