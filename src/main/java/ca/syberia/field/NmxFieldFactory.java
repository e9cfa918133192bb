package ca.syberia.field;

/**
 * Builds fields from text and derives fields from others.
 * <p>
 * Resource text is parsed as follows: "" gives TokenConstants.BLANK_TOKEN; rdf:_n gives an
 * RdfSequenceToken; text ending in "#_n" gives an indexed AlgorithmToken; "Network:Station/rest"
 * gives MultiField {NmxInstrumentId, rest}; "Network:Station" alone gives an NmxInstrumentId;
 * anything else a plain resource.
 */
public final class NmxFieldFactory
{
  private NmxFieldFactory() {}


  /**
   * Generic parse: "true"/"false" give NmxBoolean, decimal integers an int or long NmxNumber,
   * other decimal numbers a double NmxNumber, text in double quotes a literal string, anything
   * else a resource (loadResource).
   *
   * @return null for null text
   */
  public static NmxField load(String text)
  {
    if (text == null)
      return null;
    if (text.equals("true"))
      return NmxBoolean.TRUE;
    if (text.equals("false"))
      return NmxBoolean.FALSE;
    if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"')
      return NmxString.get(text.substring(1, text.length() - 1));
    NmxNumber number = parseNumber(text);
    if (number != null)
      return number;
    return loadResource(text);
  }


  /**
   * Same as load(text). Complete and relative resource text parse alike (the text says which it
   * is), so the flag only documents what the caller expects.
   */
  public static NmxField load(String text, boolean complete)
  {
    return load(text);
  }


  /**
   * @return a literal string, null for null text
   */
  public static NmxField loadLiteral(String text)
  {
    if (text == null)
      return null;
    return NmxString.get(text);
  }


  /**
   * Builds a typed literal from its lexical text and datatype URI, as written by
   * NmxField.getDatatypeUri(): xsd:int/short/byte/unsignedShort/unsignedByte give an int
   * NmxNumber (long if too large), xsd:integer and the other integer types an int or long one,
   * xsd:long a long one, xsd:float a float one, xsd:double/decimal a double one, xsd:boolean an
   * NmxBoolean, the indexed-label datatype an indexed literal label; a null or other datatype a
   * literal string.
   *
   * @throws NumberFormatException when the text does not fit the numeric datatype
   */
  public static NmxField loadLiteral(String text, String datatypeUri)
  {
    if (text == null)
      return null;
    if (datatypeUri == null)
      return NmxString.get(text);
    if (datatypeUri.equals(AlgorithmToken.LABEL_DATATYPE))
    {
      int space = text.lastIndexOf(' ');
      int index = space < 0 ? -1 : NmxFieldHelper.parseDigits(text, space + 1);
      if (index < 0)
        return NmxString.get(text);
      return new AlgorithmToken(NmxString.get(text.substring(0, space)), index, AlgorithmToken.STYLE_LITERAL);
    }
    if (!datatypeUri.startsWith(RdfSchema.XSD_NS))
      return NmxString.get(text);
    String type = datatypeUri.substring(RdfSchema.XSD_NS.length());
    String t = text.trim();
    switch (type)
    {
      case "boolean":
        return NmxBoolean.get(t.equals("true") || t.equals("1"));
      case "int":
      case "short":
      case "byte":
      case "unsignedShort":
      case "unsignedByte":
      case "integer":
      case "nonNegativeInteger":
      case "positiveInteger":
      case "nonPositiveInteger":
      case "negativeInteger":
      case "unsignedInt":
        return parseInteger(t);
      case "long":
      case "unsignedLong":
        return NmxNumber.get(Long.parseLong(stripPlus(t)));
      case "float":
        return NmxNumber.get(Float.parseFloat(xsdSpecial(t)));
      case "double":
      case "decimal":
        return NmxNumber.get(Double.parseDouble(xsdSpecial(t)));
      default:
        return NmxString.get(text);
    }
  }


  /**
   * @return the resource named by the text (see the class comment), null for null text
   */
  public static NmxField loadResource(String uri)
  {
    if (uri == null)
      return null;
    if (uri.isEmpty())
      return TokenConstants.BLANK_TOKEN;
    if (uri.startsWith(RdfSequenceToken.PREFIX))
    {
      int n = NmxFieldHelper.parseDigits(uri, RdfSequenceToken.PREFIX.length());
      if (n >= 1)
        return new RdfSequenceToken(n);
    }
    int index = NmxFieldHelper.parseIndex(uri);
    if (index >= 0)
    {
      String base = uri.substring(0, uri.lastIndexOf(NmxFieldHelper.INDEX_SEPARATOR));
      return new AlgorithmToken(loadResource(base), index, AlgorithmToken.STYLE_RESOURCE);
    }
    if (NmxFieldHelper.hasInstrumentPrefix(uri))
    {
      int slash = uri.indexOf('/');
      return MultiField.get(new NmxField[] { NmxInstrumentId.parseId(uri.substring(0, slash)),
        loadResource(uri.substring(slash + 1)) });
    }
    if (NmxFieldHelper.isInstrumentIdText(uri))
      return NmxInstrumentId.parseId(uri);
    return new NmxResource(uri);
  }


  public static AlgorithmToken makeIndexed(NmxField base, int index)
  {
    return makeIndexed(base, index, AlgorithmToken.STYLE_RESOURCE);
  }


  /**
   * @param style 0 for resources ("base#_n"), 1 for literal labels ("base n", a literal)
   */
  public static AlgorithmToken makeIndexed(NmxField base, int index, int style)
  {
    if (base == null)
      throw new IllegalArgumentException("null base");
    return new AlgorithmToken(base, index, style);
  }


  /**
   * @return the field without its last entry index; the field itself when it is not indexed
   */
  public static NmxField removeIndex(NmxField f)
  {
    if (f instanceof AlgorithmToken)
      return ((AlgorithmToken) f).getBase();
    if (f == null || f.isLiteral() || !f.isIndexed())
      return f;
    NmxField[] parts = f.unprefix();
    if (parts != null)
      return makePrefixedField((InstrumentId) parts[0], removeIndex(parts[1]));
    String s = f.getString();
    return loadResource(s.substring(0, s.lastIndexOf(NmxFieldHelper.INDEX_SEPARATOR)));
  }


  public static int getIndex(NmxField f)
  {
    return f.getIndex();
  }


  /**
   * @return base + "/" + suffix; with an instrument prefix in the base the result is a MultiField
   *   {id, relative}; an empty base gives the suffix
   */
  public static NmxField addSuffixToUri(NmxField base, NmxField suffix)
  {
    if (base.getString().isEmpty())
      return suffix;
    if (suffix.getString().isEmpty())
      return base;
    if (base instanceof InstrumentId)
      return makePrefixedField((InstrumentId) base, suffix);
    NmxField[] parts = base.unprefix();
    if (parts != null)
      return makePrefixedField((InstrumentId) parts[0], addSuffixToUri(parts[1], suffix));
    return loadResource(base.getString() + "/" + suffix.getString());
  }


  /**
   * @return MultiField {prefix, remainder}, the inverse of NmxField.unprefix()
   */
  public static NmxField makePrefixedField(InstrumentId prefix, NmxField remainder)
  {
    return MultiField.get(new NmxField[] { prefix, remainder });
  }


  private static NmxNumber parseNumber(String text)
  {
    int n = text.length();
    if (n == 0 || n > 40)
      return null;
    boolean digits = false;
    boolean decimal = false;
    for (int i = 0; i < n; i++)
    {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9')
        digits = true;
      else if (c == '-' || c == '+')
      {
        if (i != 0 && Character.toLowerCase(text.charAt(i - 1)) != 'e')
          return null;
      }
      else if (c == '.' || c == 'e' || c == 'E')
        decimal = true;
      else
        return null;
    }
    if (!digits)
      return null;
    try
    {
      if (!decimal)
        return parseInteger(text);
      return NmxNumber.get(Double.parseDouble(text));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }


  /**
   * @return an int NmxNumber, or a long one when the value does not fit an int
   * @throws NumberFormatException when the text is not a decimal integer within the long range
   */
  private static NmxNumber parseInteger(String text)
  {
    long value = Long.parseLong(stripPlus(text));
    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
      return NmxNumber.get((int) value);
    return NmxNumber.get(value);
  }


  private static String stripPlus(String s)
  {
    return s.startsWith("+") ? s.substring(1) : s;
  }


  private static String xsdSpecial(String s)
  {
    if (s.equals("INF") || s.equals("+INF"))
      return "Infinity";
    if (s.equals("-INF"))
      return "-Infinity";
    return s;
  }
}
