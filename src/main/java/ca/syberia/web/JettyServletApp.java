package ca.syberia.web;

import ca.syberia.util.Log;

import java.net.ServerSocket;

import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * An embedded Jetty 5 server with one servlet context at "/", filled by {@link #addServlets}.
 * <p>
 * The port is read at {@link #start()} from the system property {@value #PORT_PROPERTY}
 * (default {@value #DEFAULT_PORT}; 0 picks a free port, reported by {@link #getPort()} once
 * started). The listener binds all interfaces. Jetty needs commons-logging at run time.
 */
public abstract class JettyServletApp
{
  public static final String PORT_PROPERTY = "config.port";
  public static final int DEFAULT_PORT = 8080;

  private Server m_server;
  private int m_port = -1;


  /**
   * Adds the servlets of the application to the root context. Servlet classes are loaded when
   * the server starts.
   */
  protected abstract void addServlets(ServletHttpContext context) throws Exception;


  /**
   * Creates and starts the server. If anything fails, whatever started is stopped again and the
   * exception is rethrown (a missing servlet class gives an {@code org.mortbay.util.MultiException}).
   *
   * @throws IllegalStateException if already started
   * @throws IllegalArgumentException if the port setting is not a valid port number
   */
  public synchronized void start() throws Exception
  {
    if (m_server != null)
      throw new IllegalStateException("Already started");
    int port = getConfiguredPort();

    Server server = new Server();
    SocketListener listener = new SocketListener();
    listener.setPort(port);
    server.addListener(listener);
    ServletHttpContext context = (ServletHttpContext)server.getContext("/");
    try
    {
      addServlets(context);
      server.start();
      if (!server.isStarted())
        throw new IllegalStateException("Jetty server did not start");
    }
    catch (Exception e)
    {
      Log.error(this, 1, "Could not start the HTTP server on port " + port, e);
      shutDown(server, listener, context);
      throw e;
    }
    m_server = server;
    ServerSocket socket = listener.getServerSocket();
    m_port = (socket != null) ? socket.getLocalPort() : port;
    Log.info(this, 2, "HTTP server listening on port " + m_port);
  }


  /**
   * @return the port listened on while started, otherwise the configured port
   */
  public synchronized int getPort()
  {
    return (m_server != null) ? m_port : getConfiguredPort();
  }


  private static int getConfiguredPort()
  {
    String value = System.getProperty(PORT_PROPERTY);
    if ((value == null) || (value.trim().length() == 0))
      return DEFAULT_PORT;
    try
    {
      int port = Integer.parseInt(value.trim());
      if ((port >= 0) && (port <= 65535))
        return port;
    }
    catch (NumberFormatException e)
    {
      // reported below
    }
    throw new IllegalArgumentException("System property " + PORT_PROPERTY + " is not a port number: " + value);
  }


  /**
   * A failed Jetty start leaves the server marked as not started (so its stop does nothing) while
   * the listener or context may be running: stop each part.
   */
  private void shutDown(Server server, SocketListener listener, ServletHttpContext context)
  {
    try
    {
      if (server.isStarted())
        server.stop();
      if (listener.isStarted())
        listener.stop();
      if (context.isStarted())
        context.stop();
    }
    catch (Exception e)
    {
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      Log.warning(this, 4, "Could not stop the HTTP server after a failed start", e);
    }
  }
}
