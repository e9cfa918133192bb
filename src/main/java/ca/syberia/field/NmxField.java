package ca.syberia.field;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One term of the configuration model: a resource URI (absolute, relative or instrument-prefixed),
 * a literal (string, number, boolean) or a token.
 * <p>
 * Fields are value objects. Two fields are equal when both are literals or both are not, and their
 * canonical strings are the same, whatever their classes. The hash code comes from the string.
 * Numbers sort numerically and before every other field; the others sort by string.
 */
public abstract class NmxField implements Comparable<NmxField>
{
  NmxField() {}


  /**
   * @return true for a fully qualified URI such as "http://host/a", false for relative names such
   *   as "entry" or "chn/gain"
   */
  public static boolean isAbsolute(String uri)
  {
    return NmxFieldHelper.isAbsolute(uri);
  }


  /**
   * @return the canonical text: the URI for resources, the lexical form for literals
   */
  public abstract String getString();


  public boolean isLiteral()
  {
    return false;
  }


  public boolean isNumber()
  {
    return false;
  }


  public boolean isBoolean()
  {
    return false;
  }


  /**
   * @return true when the field ends in an entry index ("#_n")
   */
  public boolean isIndexed()
  {
    return !isLiteral() && NmxFieldHelper.parseIndex(getString()) >= 0;
  }


  /**
   * @return the trailing entry index, or -1 when the field is not indexed
   */
  public int getIndex()
  {
    if (isLiteral())
      return -1;
    return NmxFieldHelper.parseIndex(getString());
  }


  /**
   * @return true unless this is a relative resource name (literals, absolute URIs and
   *   instrument-prefixed URIs are complete)
   */
  public boolean isComplete()
  {
    if (isLiteral())
      return true;
    String s = getString();
    return NmxFieldHelper.isAbsolute(s) || NmxFieldHelper.hasInstrumentPrefix(s);
  }


  public int length()
  {
    return getString().length();
  }


  /**
   * @return null when the field has no instrument prefix, else {prefix, remainder}
   */
  public NmxField[] unprefix()
  {
    if (isLiteral())
      return null;
    String s = getString();
    if (!NmxFieldHelper.hasInstrumentPrefix(s))
      return null;
    int slash = s.indexOf('/');
    return new NmxField[] { NmxInstrumentId.parseId(s.substring(0, slash)),
      NmxFieldFactory.loadResource(s.substring(slash + 1)) };
  }


  /**
   * @return the XML Schema datatype URI of a typed literal, or null for resources and plain strings
   */
  public String getDatatypeUri()
  {
    return null;
  }


  /**
   * Writes this field as a self-describing record, read back by BinaryRdfFieldLoader.
   */
  public void write(DataOutputStream out) throws IOException
  {
    BinaryRdfFieldLoader.write(this, out);
  }


  @Override
  public int compareTo(NmxField o)
  {
    if (this == o)
      return 0;
    boolean n1 = isNumber();
    boolean n2 = o.isNumber();
    if (n1 && n2)
    {
      int c = NmxNumber.compareValues((NmxNumber) this, (NmxNumber) o);
      if (c != 0)
        return c;
    }
    else if (n1)
      return -1;
    else if (n2)
      return 1;
    int c = getString().compareTo(o.getString());
    if (c != 0)
      return c;
    return Boolean.compare(isLiteral(), o.isLiteral());
  }


  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof NmxField))
      return false;
    NmxField other = (NmxField) o;
    return isLiteral() == other.isLiteral() && getString().equals(other.getString());
  }


  @Override
  public int hashCode()
  {
    return getString().hashCode();
  }


  @Override
  public String toString()
  {
    return getString();
  }
}
