package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.turtle.TurtleReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * The program as its start joins it, started once per test run on a free port with a fresh
 * configuration directory, plain HTTP calls against it, and the one-value changes the tests
 * propose to it.
 */
public final class RunningProgram
{
  private static ConfigServletApp s_app;
  private static File s_directory;

  private RunningProgram() {}

  public static synchronized String url() throws Exception
  {
    if (s_app == null)
    {
      s_directory = Files.createTempDirectory("config-test").toFile();
      System.setProperty("config.dir", new File(s_directory, "config").getPath());
      System.setProperty("config.port", "0");
      GlobalConfigService global = ConfigServletApp.startConfigService();
      s_app = new ConfigServletApp();
      s_app.start();
      global.initAfterSystemStartupComplete();
    }
    return "http://localhost:" + s_app.getPort() + "/";
  }

  /** The configuration directory of the running program. */
  public static File directory() throws Exception
  {
    url();
    return new File(s_directory, "config");
  }

  public static Response get(String path) throws Exception
  {
    return request("GET", path, null, null, null);
  }

  public static Response post(String path, String contentType, byte[] body, String accept) throws Exception
  {
    return request("POST", path, contentType, body, accept);
  }

  /** The data the program serves at config/data. */
  public static RdfModel data() throws Exception
  {
    return new TurtleReader(get("config/data").body).getTriples();
  }

  /** A change of one value, as a proposal or an upload carries it. */
  public static RdfModel change(NmxField resource, NmxField value)
  {
    RdfModel model = RdfModelFactory.load(1);
    model.setValue(resource, value);
    return model;
  }

  /** A call to the program, with request headers given as names and values (a null value is left out). */
  public static Response request(String method, String path, String contentType, byte[] body, String accept,
    String... headers) throws Exception
  {
    return request(new URL(url() + path), method, contentType, body, accept, headers);
  }

  /** A call to any URL, e.g. of another started program. */
  public static Response request(URL url, String method, String contentType, byte[] body, String accept,
    String... headers) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    if (accept != null)
      connection.setRequestProperty("Accept", accept);
    for (int i = 0; i < headers.length; i += 2)
      if (headers[i + 1] != null)
        connection.setRequestProperty(headers[i], headers[i + 1]);
    if (body != null)
    {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream())
      {
        out.write(body);
      }
    }
    int code = connection.getResponseCode();
    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new Response(code, connection.getContentType(), connection.getHeaderField("content-disposition"),
      connection.getHeaderField("Set-Cookie"), read(in));
  }

  private static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in != null)
    {
      in.transferTo(out);
      in.close();
    }
    return out.toByteArray();
  }

  public static final class Response
  {
    public final int code;
    public final String contentType;
    public final String disposition;
    /** The Set-Cookie header, or null. */
    public final String cookie;
    public final byte[] body;

    Response(int code, String contentType, String disposition, String cookie, byte[] body)
    {
      this.code = code;
      this.contentType = contentType;
      this.disposition = disposition;
      this.cookie = cookie;
      this.body = body;
    }

    public String text()
    {
      return new String(body);
    }
  }
}
