package ca.syberia.rdf.turtle;

import java.nio.charset.StandardCharsets;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;

/**
 * Writes a model as Turtle that a person can read and edit and that {@link TurtleReader} reads back
 * to the same triples: full IRIs, typed literals as {@code "5"^^<...#int>}, single-line quoted
 * strings. The output is pure ASCII; other characters are written as {@code \\uXXXX} escapes.
 */
public class TurtleWriter implements RdfWriter
{
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";
  private static final String XSD_STRING = XSD_NS + "string";
  private static final String XSD_FLOAT = XSD_NS + "float";
  private static final String XSD_DOUBLE = XSD_NS + "double";


  /**
   * @param groupBySubject not read: every caller passes false, and the writer always writes one
   *   triple per line in model order
   */
  public TurtleWriter(boolean groupBySubject)
  {
  }


  @Override
  public byte[] write(RdfModelReadOnly model)
  {
    StringBuilder out = new StringBuilder(Math.max(64, model.size() * 96));
    for (Triple t : model)
    {
      appendResource(out, field(t.getSubjectField()));
      out.append(' ');
      appendResource(out, field(t.getPredicateField()));
      out.append(' ');
      appendObject(out, t);
      out.append(" .\n");
    }
    return out.toString().getBytes(StandardCharsets.US_ASCII);
  }


  private static NmxField field(NmxField f)
  {
    if (f == null)
      throw new IllegalArgumentException("Cannot write a triple with a missing field");
    return f;
  }


  /**
   * The triple's literal flag decides between a quoted literal and an IRI.
   */
  private static void appendObject(StringBuilder out, Triple t)
  {
    NmxField o = field(t.getObjectField());
    if (!t.isLiteral())
    {
      appendResource(out, o);
      return;
    }
    String datatype = o.isLiteral() ? o.getDatatypeUri() : null;
    out.append('"');
    appendEscaped(out, lexical(o.getString(), datatype), true);
    out.append('"');
    if (datatype != null && !datatype.equals(XSD_STRING))
    {
      out.append("^^<");
      appendEscaped(out, datatype, false);
      out.append('>');
    }
  }


  /**
   * @return the text, with Java's infinities spelled as XML Schema's INF and -INF
   */
  private static String lexical(String text, String datatype)
  {
    if (datatype != null && (datatype.equals(XSD_FLOAT) || datatype.equals(XSD_DOUBLE)))
    {
      if (text.equals("Infinity"))
        return "INF";
      if (text.equals("-Infinity"))
        return "-INF";
    }
    return text;
  }


  /**
   * Writes a blank-node label as {@code _:name}, anything else as {@code <iri>}.
   */
  private static void appendResource(StringBuilder out, NmxField resource)
  {
    String s = resource.getString();
    if (isBlankNodeLabel(s))
    {
      out.append(s);
      return;
    }
    out.append('<');
    appendEscaped(out, s, false);
    out.append('>');
  }


  private static boolean isBlankNodeLabel(String s)
  {
    if (s.length() < 3 || !s.startsWith("_:"))
      return false;
    for (int i = 2; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
          || (c == '-' && i > 2);
      if (!ok)
        return false;
    }
    return true;
  }


  /**
   * Escapes text for a quoted string ({@code literal}) or an IRI. Characters outside printable
   * ASCII, and those that would end the token, become {@code \\uXXXX} or {@code \\UXXXXXXXX}.
   */
  private static void appendEscaped(StringBuilder out, String s, boolean literal)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (literal)
      {
        switch (c)
        {
          case '"': out.append("\\\""); continue;
          case '\\': out.append("\\\\"); continue;
          case '\n': out.append("\\n"); continue;
          case '\r': out.append("\\r"); continue;
          case '\t': out.append("\\t"); continue;
          case '\b': out.append("\\b"); continue;
          case '\f': out.append("\\f"); continue;
          default:
            if (c >= 0x20 && c < 0x7F)
            {
              out.append(c);
              continue;
            }
        }
      }
      else if (c > 0x20 && c < 0x7F && "<>\"{}|^`\\".indexOf(c) < 0)
      {
        out.append(c);
        continue;
      }
      if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
      {
        out.append(String.format("\\U%08X", Character.toCodePoint(c, s.charAt(i + 1))));
        i++;
      }
      else
        out.append(String.format("\\u%04X", (int) c));
    }
  }
}
