package ca.syberia.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Static logging to System.err. The severity is the method name; the int argument is a message id
 * that identifies the call site. The source is named by {@link #sourceName(Object)}.
 * <p>
 * The level is read once from the system property {@code log.level} (error, warning, info, verbose
 * or debug; default info).
 */
public final class Log
{
  public static final int ERROR = 1;
  public static final int WARNING = 2;
  public static final int INFO = 3;
  public static final int VERBOSE = 4;
  public static final int DEBUG = 5;

  private static final int LEVEL = parseLevel(System.getProperty("log.level"));


  private Log() {}


  public static boolean isDebug()
  {
    return LEVEL >= DEBUG;
  }


  public static boolean isVerbose()
  {
    return LEVEL >= VERBOSE;
  }


  public static void debug(Object source, int id, String message)
  {
    if (isDebug())
      print("DEBUG", source, id, message, null);
  }


  public static void debug(Object source, String message)
  {
    debug(source, 0, message);
  }


  public static void verbose(Object source, int id, String message)
  {
    if (isVerbose())
      print("VERBOSE", source, id, message, null);
  }


  public static void info(Object source, int id, String message)
  {
    if (LEVEL >= INFO)
      print("INFO", source, id, message, null);
  }


  public static void warning(Object source, int id, String message)
  {
    warning(source, id, message, null);
  }


  public static void warning(Object source, int id, String message, Throwable t)
  {
    if (LEVEL >= WARNING)
      print("WARNING", source, id, message, t);
  }


  public static void error(Object source, int id, String message)
  {
    error(source, id, message, null);
  }


  public static void error(Object source, int id, String message, Throwable t)
  {
    if (LEVEL >= ERROR)
      print("ERROR", source, id, message, t);
  }


  /**
   * @return the class name without its package (nested and anonymous classes keep their
   *         {@code Outer$Inner} form)
   */
  public static String getSimpleName(Class<?> c)
  {
    if (c == null)
      return "null";
    String name = c.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }


  /**
   * @return the message on one line (line breaks and tabs become spaces, surrounding blanks
   *         trimmed); "null" for null
   */
  public static String makeSingleLineMessage(String message)
  {
    if (message == null)
      return "null";
    return message.replaceAll("\\s*[\\r\\n]+\\s*", " ").replace('\t', ' ').trim();
  }


  /**
   * @return the message followed by the throwable's stack trace
   */
  public static String appendStackTrace(String message, Throwable t)
  {
    if (t == null)
      return message;
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return (message == null ? "" : message) + sw;
  }


  private static String sourceName(Object source)
  {
    if (source instanceof String)
      return (String)source;
    if (source instanceof Class)
      return getSimpleName((Class<?>)source);
    return source == null ? "null" : getSimpleName(source.getClass());
  }


  private static void print(String severity, Object source, int id, String message, Throwable t)
  {
    String line = LocalDateTime.now() + " " + severity + " [" + sourceName(source) + "#" + id + "] "
        + message;
    synchronized (System.err)
    {
      System.err.println(line);
      if (t != null)
        t.printStackTrace(System.err);
    }
  }


  private static int parseLevel(String value)
  {
    if (value == null)
      return INFO;
    switch (value.trim().toLowerCase(Locale.ROOT))
    {
      case "debug":
        return DEBUG;
      case "verbose":
        return VERBOSE;
      case "warning":
      case "warn":
        return WARNING;
      case "error":
        return ERROR;
      default:
        return INFO;
    }
  }
}
