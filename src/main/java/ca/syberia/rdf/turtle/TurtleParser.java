/*
 * Parses Turtle text in one pass, moving a cursor over the string and appending each triple to the
 * caller's collection as soon as its object is read. parse loops over statements, each either a
 * directive or a subject with its predicate-object list. Recursive descent through objectList,
 * object, blankNodePropertyList and collection emits the triples of nested blank nodes and lists
 * as they are met. Shared state is the prefix map, the base IRI, a cache that turns each IRI
 * string into one field instance, the line counter used in every error message, and the counter
 * for generated blank node labels.
 */
package ca.syberia.rdf.turtle;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

/**
 * A hand-written Turtle parser that maps each node to the project's field classes: IRIs through
 * {@link NmxFieldFactory#loadResource(String)}, plain and language-tagged strings through
 * {@link NmxFieldFactory#loadLiteral(String)} (the language tag is dropped), typed literals through
 * the field factory with their datatype. Relative IRIs are kept as written unless the document
 * declares a base. Blank nodes become resources named {@code _:label}; anonymous ones get
 * generated labels {@code _:genid<n>}.
 */
final class TurtleParser
{
  private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

  private static final String RDF_TYPE = RDF_NS + "type";
  private static final String RDF_FIRST = RDF_NS + "first";
  private static final String RDF_REST = RDF_NS + "rest";
  private static final String RDF_NIL = RDF_NS + "nil";

  private static final String XSD_BOOLEAN = XSD_NS + "boolean";
  private static final String XSD_INTEGER = XSD_NS + "integer";
  private static final String XSD_DECIMAL = XSD_NS + "decimal";
  private static final String XSD_DOUBLE = XSD_NS + "double";

  private final String m_text;
  private final Collection<Triple> m_out;
  /**
   * Maps a prefix name to its namespace; a later declaration of the same prefix replaces the
   * earlier one for names read after it.
   */
  private final Map<String, String> m_prefixes = new HashMap<>();
  /**
   * Keeps one field per IRI string, including generated blank node labels, so repeated nodes share
   * an instance.
   */
  private final Map<String, NmxField> m_resources = new HashMap<>();
  /**
   * Null until a base directive; only IRIs in angle brackets are resolved against it, prefixed
   * names are not.
   */
  private String m_base;
  private int m_pos;
  /**
   * One-based; advanced by skipSpace and by line breaks inside long strings.
   */
  private int m_line = 1;
  /**
   * Pre-incremented on use, so the first generated label is _:genid1.
   */
  private int m_generated;


  /**
   * @param out receives the triples in document order
   */
  TurtleParser(String text, Collection<Triple> out)
  {
    // A leading byte order mark is dropped so the first statement does not start with it.
    m_text = text.startsWith("\uFEFF") ? text.substring(1) : text;
    m_out = out;
  }


  void parse() throws IOException
  {
    try
    {
      skipSpace();
      while (m_pos < m_text.length())
      {
        statement();
        skipSpace();
      }
    }
    catch (IllegalArgumentException e)
    {
      // a field factory rejected a node
      throw error(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }


  // ---- statements

  private void statement() throws IOException
  {
    // Directives starting with '@' need a closing '.', while the SPARQL-style PREFIX and BASE
    // forms below take none.
    char c = peek();
    if (c == '@')
    {
      m_pos++;
      String keyword = readKeyword();
      if (keyword.equals("prefix"))
        prefixDeclaration();
      else if (keyword.equals("base"))
        baseDeclaration();
      else
        throw error("unknown directive @" + keyword);
      expect('.');
      return;
    }
    if (atKeyword("PREFIX"))
    {
      m_pos += 6;
      prefixDeclaration();
      return;
    }
    if (atKeyword("BASE"))
    {
      m_pos += 4;
      baseDeclaration();
      return;
    }
    // A blank node property list may stand alone as a statement, as in "[ :p :o ] .", so further
    // predicates are optional here.
    if (c == '[')
    {
      Node subject = blankNodePropertyList();
      skipSpace();
      if (peek() != '.')
        predicateObjectList(subject);
    }
    else
      predicateObjectList(subject());
    expect('.');
  }


  private void prefixDeclaration() throws IOException
  {
    skipSpace();
    int start = m_pos;
    // Reads the prefix up to ':'; an empty prefix is allowed, so "@prefix : <x> ." maps the empty
    // string.
    while (m_pos < m_text.length() && m_text.charAt(m_pos) != ':' && isNameChar(m_text.charAt(m_pos)))
      m_pos++;
    String prefix = m_text.substring(start, m_pos);
    if (peek() != ':')
      throw error("expected ':' after the prefix name '" + prefix + "'");
    m_pos++;
    skipSpace();
    // The namespace is stored exactly as written, without resolving it against the base.
    m_prefixes.put(prefix, iriRef());
  }


  private void baseDeclaration() throws IOException
  {
    skipSpace();
    m_base = iriRef();
  }


  private void predicateObjectList(Node subject) throws IOException
  {
    // iriOrName can return the words true and false as literals, so "true :p :o ." is rejected
    // here.
    if (subject.m_literal)
      throw error("a literal cannot be a subject");
    skipSpace();
    while (true)
    {
      NmxField predicate = verb();
      objectList(subject.m_field, predicate);
      skipSpace();
      if (peek() != ';')
        return;
      // Repeated semicolons are skipped, and a trailing ';' before '.', ']' or the end closes the
      // list, so ":s :p :o ; ." is accepted.
      while (peek() == ';')
      {
        m_pos++;
        skipSpace();
      }
      char c = peek();
      if (c == '.' || c == ']' || c == EOF)
        return;
    }
  }


  private void objectList(NmxField subject, NmxField predicate) throws IOException
  {
    while (true)
    {
      skipSpace();
      Node object = object();
      // The triple is added only after the object is parsed, so the inner triples of a blank node
      // or list object come before the triple that links to it.
      m_out.add(TripleFactory.triple(subject, predicate, object.m_field, object.m_literal));
      skipSpace();
      if (peek() != ',')
        return;
      m_pos++;
    }
  }


  private NmxField verb() throws IOException
  {
    skipSpace();
    // The word 'a' means rdf:type only when followed by a delimiter or the end, so "a:b" and "abc"
    // are read as names.
    if (peek() == 'a' && (m_pos + 1 == m_text.length() || isDelimiter(m_text.charAt(m_pos + 1))))
    {
      m_pos++;
      return resource(RDF_TYPE);
    }
    char c = peek();
    // Tested before the name branch because '_' is also a name start character.
    if (m_text.startsWith("_:", m_pos))
      throw error("a blank node cannot be a predicate");
    if (c == '<' || isNameStart(c))
    {
      Node n = iriOrName();
      if (n.m_literal)
        throw error("a literal cannot be a predicate");
      return n.m_field;
    }
    throw error("expected a predicate");
  }


  private Node subject() throws IOException
  {
    char c = peek();
    if (c == '<' || isNameStart(c))
      return iriOrName();
    if (c == '(')
      return collection();
    throw error("expected a subject");
  }


  private Node object() throws IOException
  {
    char c = peek();
    if (c == '"' || c == '\'')
      return literal();
    if (c == '[')
      return blankNodePropertyList();
    if (c == '(')
      return collection();
    // Numbers are tested before names because digits also count as name starts; a '.' followed by
    // a digit starts a number such as ".5".
    if (c == '+' || c == '-' || (c >= '0' && c <= '9')
        || (c == '.' && m_pos + 1 < m_text.length() && isDigit(m_text.charAt(m_pos + 1))))
      return number();
    if (c == '<' || isNameStart(c))
      return iriOrName();
    throw error("expected an object");
  }


  // ---- nodes

  private Node blankNodePropertyList() throws IOException
  {
    expect('[');
    // Each '[' gets a fresh generated label, so two anonymous nodes never share a resource.
    Node node = new Node(resource("_:genid" + (++m_generated)), false);
    skipSpace();
    if (peek() != ']')
      predicateObjectList(node);
    expect(']');
    return node;
  }


  /**
   * Each item gets its own cell, linked from the previous cell by rdf:rest before the item is
   * parsed. For "(1 2)" the triples come out as g1 first 1, g1 rest g2, g2 first 2, g2 rest nil,
   * and the node returned is g1; "()" returns rdf:nil itself.
   */
  private Node collection() throws IOException
  {
    expect('(');
    NmxField first = null;
    NmxField last = null;
    NmxField rdfFirst = resource(RDF_FIRST);
    NmxField rdfRest = resource(RDF_REST);
    skipSpace();
    while (peek() != ')')
    {
      if (peek() == EOF)
        throw error("unterminated collection");
      NmxField cell = resource("_:genid" + (++m_generated));
      if (last == null)
        first = cell;
      else
        m_out.add(TripleFactory.triple(last, rdfRest, cell, false));
      Node item = object();
      m_out.add(TripleFactory.triple(cell, rdfFirst, item.m_field, item.m_literal));
      last = cell;
      skipSpace();
    }
    // The loop ends only on ')', which this steps over.
    m_pos++;
    NmxField nil = resource(RDF_NIL);
    if (last == null)
      return new Node(nil, false);
    m_out.add(TripleFactory.triple(last, rdfRest, nil, false));
    return new Node(first, false);
  }


  /**
   * An IRI, a prefixed name, a blank node label, or one of the words true and false.
   */
  private Node iriOrName() throws IOException
  {
    // Only IRIs in angle brackets go through the base.
    if (peek() == '<')
      return new Node(resource(resolve(iriRef())), false);
    if (peek() == '_' && m_pos + 1 < m_text.length() && m_text.charAt(m_pos + 1) == ':')
    {
      m_pos += 2;
      String label = readName();
      if (label.isEmpty())
        throw error("empty blank node label");
      return new Node(resource("_:" + label), false);
    }
    int start = m_pos;
    String name = readName();
    int colon = name.indexOf(':');
    if (colon < 0)
    {
      // A bare word without ':' is accepted only as true or false, which become xsd:boolean
      // literals.
      if (name.equals("true") || name.equals("false"))
        return new Node(typedLiteral(name, XSD_BOOLEAN), true);
      m_pos = start;
      throw error(name.isEmpty() ? "unexpected character '" + peek() + "'"
                                 : "unexpected word '" + name + "' (a prefixed name needs ':')");
    }
    String prefix = name.substring(0, colon);
    String namespace = m_prefixes.get(prefix);
    if (namespace == null)
    {
      m_pos = start;
      throw error("undeclared prefix '" + prefix + ":'");
    }
    // The prefix must be declared earlier in the text; backslashes are removed from the local
    // part, while '%' sequences are kept as written.
    return new Node(resource(namespace + unescapeLocal(name.substring(colon + 1))), false);
  }


  private Node literal() throws IOException
  {
    String text = quotedString();
    char c = peek();
    if (c == '@')
    {
      m_pos++;
      int start = m_pos;
      // The language tag is read and then dropped, leaving the same literal as a plain string.
      while (m_pos < m_text.length() && (isLetterOrDigit(m_text.charAt(m_pos)) || m_text.charAt(m_pos) == '-'))
        m_pos++;
      if (m_pos == start)
        throw error("empty language tag");
      return new Node(NmxFieldFactory.loadLiteral(text), true);
    }
    if (c == '^' && m_pos + 1 < m_text.length() && m_text.charAt(m_pos + 1) == '^')
    {
      m_pos += 2;
      // The datatype may be written in angle brackets or as a prefixed name; a true or false word
      // is rejected.
      Node datatype = iriOrName();
      if (datatype.m_literal)
        throw error("a datatype must be an IRI");
      return new Node(typedLiteral(text, datatype.m_field.getString()), true);
    }
    return new Node(NmxFieldFactory.loadLiteral(text), true);
  }


  private Node number() throws IOException
  {
    // "42" gives xsd:integer, "-3.5" xsd:decimal and "1e3" xsd:double. A '.' not followed by a
    // digit or an exponent is left in place, so in ":s :p 4." the number is 4 and the '.' ends the
    // statement.
    int start = m_pos;
    if (peek() == '+' || peek() == '-')
      m_pos++;
    int digits = skipDigits();
    boolean decimal = false;
    boolean exponent = false;
    if (peek() == '.' && m_pos + 1 < m_text.length()
        && (isDigit(m_text.charAt(m_pos + 1)) || (digits > 0 && isExponentStart(m_pos + 1))))
    {
      m_pos++;
      digits += skipDigits();
      decimal = true;
    }
    // A lone sign, or a sign followed only by '.', has no digits and is rejected.
    if (digits == 0)
      throw error("malformed number");
    if (isExponentStart(m_pos))
    {
      m_pos++;
      if (peek() == '+' || peek() == '-')
        m_pos++;
      if (skipDigits() == 0)
        throw error("malformed exponent");
      exponent = true;
    }
    String lexical = m_text.substring(start, m_pos);
    // An exponent wins over a decimal point, so "1.5e2" is a double.
    String datatype = exponent ? XSD_DOUBLE : decimal ? XSD_DECIMAL : XSD_INTEGER;
    return new Node(typedLiteral(lexical, datatype), true);
  }


  private boolean isExponentStart(int at)
  {
    // An 'e' counts only when a digit follows it, after an optional sign.
    if (at >= m_text.length() || (m_text.charAt(at) != 'e' && m_text.charAt(at) != 'E'))
      return false;
    int next = at + 1;
    if (next < m_text.length() && (m_text.charAt(next) == '+' || m_text.charAt(next) == '-'))
      next++;
    return next < m_text.length() && isDigit(m_text.charAt(next));
  }


  /**
   * Builds a typed literal through the field factory, which maps xsd:int to an int number,
   * xsd:long to a long, xsd:integer to an int when it fits else a long, xsd:float to a float,
   * xsd:double and xsd:decimal to a double, xsd:boolean to a boolean, and other datatypes to a
   * string literal.
   */
  private NmxField typedLiteral(String lexical, String datatype) throws IOException
  {
    try
    {
      return NmxFieldFactory.loadLiteral(lexical, datatype);
    }
    catch (NumberFormatException e)
    {
      // A lexical form that the factory cannot parse as a number, such as an out-of-range xsd:int,
      // becomes a syntax error with the line.
      throw error("'" + lexical + "' is not a valid <" + datatype + ">");
    }
  }


  private NmxField resource(String iri)
  {
    NmxField field = m_resources.get(iri);
    if (field == null)
    {
      field = NmxFieldFactory.loadResource(iri);
      m_resources.put(iri, field);
    }
    return field;
  }


  private String resolve(String iri)
  {
    if (m_base == null)
      return iri;
    try
    {
      return new URI(m_base).resolve(new URI(iri)).toString();
    }
    catch (URISyntaxException e)
    {
      return iri;
    }
  }


  // ---- lexical pieces

  /**
   * Reads {@code <...>} and returns its text with escapes decoded.
   */
  private String iriRef() throws IOException
  {
    expect('<');
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      if (m_pos >= m_text.length())
        throw error("unterminated IRI");
      char c = m_text.charAt(m_pos++);
      if (c == '>')
        return sb.toString();
      if (c == '\\')
      {
        char k = m_pos < m_text.length() ? m_text.charAt(m_pos++) : EOF;
        if (k == 'u')
          sb.appendCodePoint(hex(4));
        else if (k == 'U')
          sb.appendCodePoint(hex(8));
        else
          throw error("bad escape \\" + k + " in IRI");
      }
      else if (c <= ' ' || c == '<' || c == '"' || c == '{' || c == '}' || c == '|' || c == '^' || c == '`')
      {
        m_pos--;
        throw error("character " + describe(c) + " is not allowed in an IRI (write it as \\u"
                    + String.format("%04X", (int) c) + ")");
      }
      else
        sb.append(c);
    }
  }


  private String quotedString() throws IOException
  {
    char quote = m_text.charAt(m_pos);
    // Three opening quotes select the long form; an empty string such as "" is read as the short
    // form and ends at once.
    boolean isLong = m_text.startsWith("" + quote + quote + quote, m_pos);
    m_pos += isLong ? 3 : 1;
    int startLine = m_line;
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      if (m_pos >= m_text.length())
      {
        // The line is reset to the opening quote so the error points where the string began.
        m_line = startLine;
        throw error("unterminated string");
      }
      char c = m_text.charAt(m_pos++);
      if (c == quote)
      {
        if (!isLong)
          return sb.toString();
        if (m_text.startsWith("" + quote + quote, m_pos))
        {
          // a long string ends at the last three of a run of quotes
          int run = 2;
          // One quote has been consumed and two more follow; up to two extra quotes are counted,
          // and any quotes beyond the final three belong to the text. For example, four quotes
          // after the text add one quote to it and the last three close the string.
          while (m_pos + run < m_text.length() && m_text.charAt(m_pos + run) == quote && run < 4)
            run++;
          for (int i = 0; i < run - 2; i++)
            sb.append(quote);
          m_pos += run;
          return sb.toString();
        }
        sb.append(c);
      }
      else if (c == '\\')
        sb.append(stringEscape());
      else if (c == '\n' || c == '\r')
      {
        // A raw line break is an error in a short string but kept and counted in a long one.
        if (!isLong)
          throw error("line break in a single-line string (use \\n or a \"\"\" string)");
        if (c == '\n')
          m_line++;
        sb.append(c);
      }
      else
        sb.append(c);
    }
  }


  private String stringEscape() throws IOException
  {
    char k = m_pos < m_text.length() ? m_text.charAt(m_pos++) : EOF;
    switch (k)
    {
      case 't': return "\t";
      case 'b': return "\b";
      case 'n': return "\n";
      case 'r': return "\r";
      case 'f': return "\f";
      case '"': return "\"";
      case '\'': return "'";
      case '\\': return "\\";
      case 'u': return new String(Character.toChars(hex(4)));
      case 'U': return new String(Character.toChars(hex(8)));
      default:
        m_pos--;
        throw error("bad escape \\" + (k == EOF ? "" : String.valueOf(k)) + " in string");
    }
  }


  private int hex(int count) throws IOException
  {
    // Fewer than count characters left before the end of the text is an error.
    if (m_pos + count > m_text.length())
      throw error("truncated \\u escape");
    String digits = m_text.substring(m_pos, m_pos + count);
    try
    {
      int value = Integer.parseInt(digits, 16);
      // parseInt accepts a leading sign, so signs are rejected explicitly; the range check keeps
      // code points up to 0x10FFFF, so \U00110000 is rejected.
      if (value < 0 || value > Character.MAX_CODE_POINT || digits.startsWith("+") || digits.startsWith("-"))
        throw new NumberFormatException();
      m_pos += count;
      return value;
    }
    catch (NumberFormatException e)
    {
      throw error("bad hex digits '" + digits + "' in escape");
    }
  }


  /**
   * Reads the characters of a prefixed name or blank node label; a trailing '.' is left for the
   * statement end.
   */
  private String readName()
  {
    int start = m_pos;
    while (m_pos < m_text.length())
    {
      char c = m_text.charAt(m_pos);
      // A backslash takes the next character with it, so an escaped '.' stays in the name.
      if (c == '\\' && m_pos + 1 < m_text.length())
        m_pos += 2;
      else if (isNameChar(c) || c == ':' || c == '.' || c == '%')
        m_pos++;
      else
        break;
    }
    // Trailing unescaped dots are given back, so "ex:a." yields "ex:a" and leaves the '.' to end
    // the statement.
    while (m_pos > start && m_text.charAt(m_pos - 1) == '.' && (m_pos - 2 < start || m_text.charAt(m_pos - 2) != '\\'))
      m_pos--;
    return m_text.substring(start, m_pos);
  }


  private static String unescapeLocal(String local)
  {
    // Each backslash is dropped and the character after it is kept.
    if (local.indexOf('\\') < 0)
      return local;
    StringBuilder sb = new StringBuilder(local.length());
    for (int i = 0; i < local.length(); i++)
    {
      char c = local.charAt(i);
      if (c == '\\' && i + 1 < local.length())
        c = local.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }


  private String readKeyword()
  {
    int start = m_pos;
    while (m_pos < m_text.length() && isLetterOrDigit(m_text.charAt(m_pos)))
      m_pos++;
    return m_text.substring(start, m_pos);
  }


  /**
   * @return true at a case-insensitive SPARQL-style keyword followed by a delimiter
   */
  private boolean atKeyword(String keyword)
  {
    int end = m_pos + keyword.length();
    // Matching ignores case and needs whitespace after the word, so "PREFIX:" and "base:x" are
    // read as names.
    return m_text.regionMatches(true, m_pos, keyword, 0, keyword.length())
        && end < m_text.length() && Character.isWhitespace(m_text.charAt(end));
  }


  private void skipSpace()
  {
    while (m_pos < m_text.length())
    {
      char c = m_text.charAt(m_pos);
      if (c == '\n')
      {
        m_line++;
        m_pos++;
      }
      else if (c == ' ' || c == '\t' || c == '\r')
        m_pos++;
      else if (c == '#')
      {
        // A comment runs to the line break, which the loop then counts.
        while (m_pos < m_text.length() && m_text.charAt(m_pos) != '\n')
          m_pos++;
      }
      else
        return;
    }
  }


  private int skipDigits()
  {
    int start = m_pos;
    while (m_pos < m_text.length() && isDigit(m_text.charAt(m_pos)))
      m_pos++;
    return m_pos - start;
  }


  private void expect(char c) throws IOException
  {
    // Spaces and comments are skipped first, so the expected character may follow them.
    skipSpace();
    if (peek() != c)
      throw error("expected '" + c + "' but found " + (peek() == EOF ? "the end" : "'" + peek() + "'"));
    m_pos++;
  }


  /**
   * Sentinel that peek returns past the end of the text; isNameStart and isNameChar exclude it.
   */
  private static final char EOF = '\uFFFF';


  private char peek()
  {
    return m_pos < m_text.length() ? m_text.charAt(m_pos) : EOF;
  }


  private static boolean isDigit(char c)
  {
    return c >= '0' && c <= '9';
  }


  private static boolean isLetterOrDigit(char c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || isDigit(c);
  }


  private static boolean isNameStart(char c)
  {
    // Digits and ':' are name starts, so ":x" with the empty prefix is read as a name.
    return isLetterOrDigit(c) || c == '_' || c == ':' || (c > 0x7F && c != EOF);
  }


  private static boolean isNameChar(char c)
  {
    return isLetterOrDigit(c) || c == '_' || c == '-' || (c > 0x7F && c != EOF);
  }


  private static boolean isDelimiter(char c)
  {
    return Character.isWhitespace(c) || c == '<' || c == '"' || c == '\'' || c == '[' || c == '(' || c == '#';
  }


  private static String describe(char c)
  {
    return c == ' ' ? "space" : c == '\n' ? "line break" : c < ' ' ? String.format("U+%04X", (int) c) : "'" + c + "'";
  }


  /**
   * Returns rather than throws, so each caller writes "throw error(...)".
   */
  private IOException error(String message)
  {
    return new IOException("Turtle syntax error at line " + m_line + ": " + message);
  }


  /**
   * A parsed node with its literal flag.
   */
  private static final class Node
  {
    /**
     * The literal flag travels with the field because the triple factory needs it for every
     * triple.
     */
    final NmxField m_field;
    final boolean m_literal;


    Node(NmxField field, boolean literal)
    {
      m_field = field;
      m_literal = literal;
    }
  }
}
