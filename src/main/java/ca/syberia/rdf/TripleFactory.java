package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

/**
 * Builds triples.
 */
public final class TripleFactory
{
  private TripleFactory() {}


  /**
   * @param isLiteral true to store the object as a literal; a resource object is then turned into
   *   a literal of the same text. A literal object always gives a literal triple.
   */
  public static Triple triple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
  {
    if (isLiteral && object != null && !object.isLiteral())
      object = NmxFieldFactory.loadLiteral(object.getString());
    return new Triple(subject, predicate, object);
  }


  /**
   * Gives the relative subject, and a relative resource object, the instrument prefix. The inverse
   * of {@link Triple#unprefix(InstrumentId)}.
   */
  public static Triple prefixed(InstrumentId id, Triple triple)
  {
    NmxField subject = prefix(id, triple.getSubjectField());
    NmxField object = triple.getObjectField();
    if (!object.isLiteral())
      object = prefix(id, object);
    if (subject == triple.getSubjectField() && object == triple.getObjectField())
      return triple;
    return new Triple(subject, triple.getPredicateField(), object);
  }


  /**
   * @return a triple whose relative subject gets the instrument prefix
   */
  public static Triple prefixed(InstrumentId id, NmxField subject, NmxField predicate, NmxField object,
                                boolean isLiteral)
  {
    return triple(prefix(id, subject), predicate, object, isLiteral);
  }


  private static NmxField prefix(InstrumentId id, NmxField field)
  {
    if (id == null || field.isComplete() || field.unprefix() != null)
      return field;
    return NmxFieldFactory.makePrefixedField(id, field);
  }


  /**
   * @return the field without its prefix when the prefix is the given id, else the field itself
   */
  static NmxField unprefix(InstrumentId id, NmxField field)
  {
    if (id == null)
      return field;
    NmxField[] parts = field.unprefix();
    if (parts == null || !id.equals(parts[0]))
      return field;
    return parts[1];
  }
}
