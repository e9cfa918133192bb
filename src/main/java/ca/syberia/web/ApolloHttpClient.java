/*
 * Sends one HTTP/1.0 request over a new socket and hands the parsed reply to the inherited
 * setResponse. execute builds the request head from the URL and the inherited request headers,
 * then writes the head and the body. readResponse then parses the status line and headers through
 * readLine and reads the body. Each call opens and closes its own socket, so no connection state
 * is kept between calls.
 */
package ca.syberia.web;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * {@link HttpClient} whose transport is a plain socket speaking real HTTP/1.0: one request per
 * connection, {@code Connection: close}, a fixed Content-Length on request bodies, and the reply
 * read up to its Content-Length or to the end of the stream. Only {@code http:} URLs are
 * supported. Everything else (headers, response accessors, timeouts) is inherited.
 */
public class ApolloHttpClient extends HttpClient
{
  /**
   * Caps a status or header line, so a reply that never sends a newline cannot grow the line
   * buffer without bound.
   */
  private static final int MAX_LINE_LENGTH = 8192;


  /**
   * @throws MalformedURLException if the URL cannot be parsed or is not an http: URL
   */
  public ApolloHttpClient(String url) throws MalformedURLException
  {
    super(url);
    // The transport is a plain socket without TLS, so https and every other protocol are refused.
    if (!"http".equalsIgnoreCase(getURL().getProtocol()))
      throw new MalformedURLException("Only http: URLs are supported: " + url);
  }


  @Override
  protected void execute(String method, byte[] body, String contentType) throws IOException
  {
    end();
    URL url = getURL();
    String host = url.getHost();
    int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
    String path = url.getFile().isEmpty() ? "/" : url.getFile();

    StringBuilder head = new StringBuilder(256);
    head.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
    head.append("Host: ").append(host);
    if (url.getPort() != -1)
      head.append(':').append(port);
    head.append("\r\n");
    for (Map.Entry<String, String> header : getRequestHeaders().entrySet())
    {
      String name = header.getKey().toLowerCase(Locale.ROOT);
      // These four headers are written by this method itself, so caller-set copies, matched in any
      // case, are dropped to avoid duplicates.
      if (!name.equals("host") && !name.equals("connection") && !name.equals("content-length")
          && !name.equals("content-type"))
        head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
    }
    head.append("Connection: close\r\n");
    if (body != null)
    {
      if (contentType != null)
        head.append("Content-Type: ").append(contentType).append("\r\n");
      head.append("Content-Length: ").append(body.length).append("\r\n");
    }
    // The empty line ends the head.
    head.append("\r\n");

    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
      // The read timeout bounds each blocking read of the reply, not the whole exchange.
      socket.setSoTimeout(READ_TIMEOUT_MILLIS);
      OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
      if (body != null)
        out.write(body);
      // The flush must come before reading, or part of the request could stay in the buffer while
      // this thread waits for the reply.
      out.flush();
      readResponse(new BufferedInputStream(socket.getInputStream()), method);
    }
    finally
    {
      socket.close();
    }
  }


  private void readResponse(InputStream in, String method) throws IOException
  {
    String statusLine = readLine(in);
    if ((statusLine == null) || !statusLine.startsWith("HTTP/"))
      throw new IOException("Invalid HTTP status line from " + getUrl() + ": " + statusLine);
    // A limit of 3 keeps spaces inside the reason phrase: "HTTP/1.0 404 Not Found" gives
    // ["HTTP/1.0", "404", "Not Found"].
    String[] status = statusLine.split(" ", 3);
    int code;
    try
    {
      code = Integer.parseInt(status.length > 1 ? status[1].trim() : "");
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid HTTP status line from " + getUrl() + ": " + statusLine, e);
    }
    String message = (status.length > 2) ? status[2].trim() : "";

    String contentType = null;
    long contentLength = -1;
    String line;
    while (((line = readLine(in)) != null) && (line.length() > 0))
    {
      int colon = line.indexOf(':');
      // A line with no colon, or a colon first, has no header name and is skipped.
      if (colon <= 0)
        continue;
      String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
      String value = line.substring(colon + 1).trim();
      if (name.equals("content-type"))
        contentType = value;
      else if (name.equals("content-length"))
      {
        try
        {
          contentLength = Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
          throw new IOException("Invalid Content-Length from " + getUrl() + ": " + value, e);
        }
      }
      else if (name.equals("transfer-encoding") && !value.equalsIgnoreCase("identity"))
        throw new IOException("Unsupported Transfer-Encoding in HTTP/1.0 reply from " + getUrl() + ": " + value);
    }

    // Without a Content-Length, the body runs until the server closes the socket, which
    // Connection: close asks for.
    byte[] bytes;
    // HEAD, 204, 304 and 1xx replies have no body by HTTP rules whatever Content-Length says, so
    // reading one could block until the timeout.
    if (method.equals("HEAD") || (code == 204) || (code == 304) || ((code >= 100) && (code < 200)))
      bytes = new byte[0];
    else if (contentLength >= 0)
    {
      if (contentLength > Integer.MAX_VALUE)
        throw new IOException("Reply too large from " + getUrl() + ": " + contentLength + " bytes");
      bytes = in.readNBytes((int)contentLength);
      // readNBytes returns fewer bytes only when the stream ends first, so a short array means a
      // truncated reply.
      if (bytes.length < contentLength)
        throw new IOException("Reply from " + getUrl() + " ended after " + bytes.length + " of " + contentLength + " bytes");
    }
    else
      bytes = in.readAllBytes();
    setResponse(code, message, contentType, bytes);
  }


  /**
   * Reads one header line (ISO-8859-1, CR LF or LF). Null at end of stream before any byte.
   */
  private String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream(80);
    int b = in.read();
    // Null only at end of stream; an empty line comes back as "", which ends the header loop.
    if (b == -1)
      return null;
    // Only LF ends a line; a CR before it is cut below, so both CR LF and bare LF endings work.
    while ((b != -1) && (b != '\n'))
    {
      if (line.size() >= MAX_LINE_LENGTH)
        throw new IOException("HTTP header line too long from " + getUrl());
      line.write(b);
      b = in.read();
    }
    String result = line.toString(StandardCharsets.ISO_8859_1);
    return result.endsWith("\r") ? result.substring(0, result.length() - 1) : result;
  }
}
