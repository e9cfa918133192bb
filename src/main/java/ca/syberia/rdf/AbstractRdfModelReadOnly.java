/*
 * Answers the read-only model queries from a small base: iteration over all triples, size(), and
 * the two abstract lookups by subject and by object. Predicate queries scan every triple.
 * Subject-predicate and predicate-object queries start from one lookup and filter its result in
 * place. Distinct-value queries collect through a LinkedHashSet, so repeats drop while first-seen
 * order stays, then return a list.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The generic queries of {@link RdfModelReadOnly}, built on iteration and on the triples of a
 * subject or of an object. Subclasses override what they can answer faster.
 */
abstract class AbstractRdfModelReadOnly implements RdfModelReadOnly
{
  /**
   * @return a new collection of the triples with the subject
   */
  @Override
  public abstract Collection<Triple> getCollectionWithSubject(NmxField subject);


  /**
   * @return a new collection of the triples with the object
   */
  @Override
  public abstract Collection<Triple> getCollectionWithObject(NmxField object);


  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }


  @Override
  public Collection<Triple> getTriples()
  {
    // Presizing to size() only sets the capacity; the list holds whatever the iteration yields.
    List<Triple> result = new ArrayList<Triple>(size());
    for (Triple triple : this)
      result.add(triple);
    return result;
  }


  @Override
  public Collection<NmxField> getSubjects()
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    for (Triple triple : this)
      result.add(triple.getSubjectField());
    return result;
  }


  @Override
  public boolean containsSubject(NmxField subject)
  {
    return !getCollectionWithSubject(subject).isEmpty();
  }


  /**
   * With several values (which the model should not hold) the first found is returned.
   */
  @Override
  public NmxField getValue(NmxField subject)
  {
    for (Triple triple : getCollectionWithSubject(subject))
    {
      // Only the first value triple counts; the subject's triples with other predicates are
      // skipped, and null means there is none.
      if (triple.isValueTriple())
        return triple.getObjectField();
    }
    return null;
  }


  @Override
  public RdfModel getWithSubject(NmxField subject)
  {
    return new LightWeightTriplesBundle(getCollectionWithSubject(subject));
  }


  @Override
  public RdfModel getWithPredicate(NmxField predicate)
  {
    return new LightWeightTriplesBundle(getCollectionWithPredicate(predicate));
  }


  @Override
  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    List<Triple> result = new ArrayList<Triple>();
    for (Triple triple : this)
    {
      if (triple.getPredicateField().equals(predicate))
        result.add(triple);
    }
    return result;
  }


  @Override
  public Collection<Triple> getCollectionWithoutPredicate(NmxField predicate)
  {
    List<Triple> result = new ArrayList<Triple>();
    for (Triple triple : this)
    {
      if (!triple.getPredicateField().equals(predicate))
        result.add(triple);
    }
    return result;
  }


  @Override
  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    // Filtering in place relies on getCollectionWithObject returning a new, modifiable collection,
    // as its contract above states; an unmodifiable one would make removeIf throw.
    Collection<Triple> result = getCollectionWithObject(object);
    result.removeIf(t -> !t.getPredicateField().equals(predicate));
    return result;
  }


  @Override
  public Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    // The same in-place filtering, relying on the subject lookup's new collection.
    Collection<Triple> result = getCollectionWithSubject(subject);
    result.removeIf(t -> !t.getPredicateField().equals(predicate));
    return result;
  }


  @Override
  public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    for (Triple triple : getCollectionWithSubjectPredicate(subject, predicate))
      result.add(triple.getObjectField());
    // The set drops a repeated object, for example one that appears in two identical triples, and
    // the copy into a list keeps first-seen order.
    return new ArrayList<NmxField>(result);
  }


  @Override
  public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object)
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    for (Triple triple : getCollectionWithPredicateObject(predicate, object))
      result.add(triple.getSubjectField());
    return new ArrayList<NmxField>(result);
  }


  @Override
  public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
    throws MultipleValuesException
  {
    // Distinct objects are counted, so two identical triples give one object and no exception,
    // while three different objects throw with the message "3 objects for" followed by the subject
    // and predicate.
    Collection<NmxField> objects = getObjectsWithSubjectPredicate(subject, predicate);
    if (objects.isEmpty())
      return null;
    if (objects.size() > 1)
      throw new MultipleValuesException(objects.size() + " objects for " + subject + ' ' + predicate);
    return objects.iterator().next();
  }


  @Override
  public Triple getSingleTriple(NmxField subject, NmxField predicate)
  {
    Collection<Triple> triples = getCollectionWithSubjectPredicate(subject, predicate);
    // Zero or several matches both give null, and because triples are counted rather than distinct
    // objects, duplicates of one triple also count as several.
    return triples.size() == 1 ? triples.iterator().next() : null;
  }


  @Override
  public NmxField getSingleObject(NmxField subject, NmxField predicate)
  {
    Collection<NmxField> objects = getObjectsWithSubjectPredicate(subject, predicate);
    // Counts distinct objects, so an object found only in duplicate triples is returned here,
    // while getSingleTriple returns null for it.
    return objects.size() == 1 ? objects.iterator().next() : null;
  }


  @Override
  public RdfModelReadOnly getCachable()
  {
    // Snapshots every triple into a new list through getTriples before wrapping it.
    return new LightWeightTriplesBundle(getTriples());
  }


  @Override
  public byte[] write(RdfWriter writer) throws IOException
  {
    // The writer receives the whole model and produces the bytes.
    return writer.write(this);
  }


  /**
   * @return true when the triple is in the model
   */
  boolean contains(Triple triple)
  {
    // Searches only the triples of the given triple's subject, matching with the collection's
    // contains.
    return getCollectionWithSubject(triple.getSubjectField()).contains(triple);
  }


  /**
   * @return the class and the number of triples (models may be large, so not the triples)
   */
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + '[' + size() + " triples]";
  }
}
