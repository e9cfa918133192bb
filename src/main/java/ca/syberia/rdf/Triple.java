package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * One immutable RDF statement. A literal triple has a literal object; two triples are equal when
 * their subjects, predicates and objects are equal. Built by {@link TripleFactory}.
 */
public final class Triple
{
  /**
   * Whether the object of a new triple is a literal or a resource.
   */
  public enum ObjectType
  {
    LITERAL, RESOURCE
  }


  private final NmxField m_subject;
  private final NmxField m_predicate;
  private final NmxField m_object;
  private final int m_hash;


  Triple(NmxField subject, NmxField predicate, NmxField object)
  {
    if (subject == null || predicate == null || object == null)
      throw new IllegalArgumentException("Null term in triple " + subject + ' ' + predicate + ' ' + object);
    m_subject = subject;
    m_predicate = predicate;
    m_object = object;
    m_hash = (subject.hashCode() * 31 + predicate.hashCode()) * 31 + object.hashCode();
  }


  public NmxField getSubjectField()
  {
    return m_subject;
  }


  public NmxField getPredicateField()
  {
    return m_predicate;
  }


  public NmxField getObjectField()
  {
    return m_object;
  }


  /**
   * @return the subject (its text when printed)
   */
  public NmxField getSubject()
  {
    return m_subject;
  }


  /**
   * @return the lexical text of the object
   */
  public String getObject()
  {
    return m_object.getString();
  }


  public boolean isLiteral()
  {
    return m_object.isLiteral();
  }


  /**
   * @return true when the predicate is rdf:value, i.e. the triple holds data, not metadata
   */
  public boolean isValueTriple()
  {
    return PredefinedTokens.RDF_VALUE.equals(m_predicate);
  }


  /**
   * Strips the instrument prefix from the subject and from a resource object when it is the given
   * one. The inverse of {@link TripleFactory#prefixed(InstrumentId, Triple)}.
   */
  public Triple unprefix(InstrumentId id)
  {
    NmxField subject = TripleFactory.unprefix(id, m_subject);
    NmxField object = m_object.isLiteral() ? m_object : TripleFactory.unprefix(id, m_object);
    if (subject == m_subject && object == m_object)
      return this;
    return new Triple(subject, m_predicate, object);
  }


  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof Triple))
      return false;
    Triple t = (Triple) o;
    return m_hash == t.m_hash && m_subject.equals(t.m_subject) && m_predicate.equals(t.m_predicate)
      && m_object.equals(t.m_object);
  }


  @Override
  public int hashCode()
  {
    return m_hash;
  }


  @Override
  public String toString()
  {
    String object = m_object.isLiteral() ? '"' + m_object.getString() + '"' : "<" + m_object + ">";
    return "<" + m_subject + "> <" + m_predicate + "> " + object + " .";
  }
}
