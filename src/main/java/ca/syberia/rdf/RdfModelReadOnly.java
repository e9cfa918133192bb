package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Read access to a set of RDF triples. Iteration visits every triple once; it is not a Collection.
 * Collections returned here are never null and are copies, unless a method says otherwise; single
 * values are null when absent.
 */
public interface RdfModelReadOnly extends Iterable<Triple>
{
  int size();


  boolean isEmpty();


  @Override
  Iterator<Triple> iterator();


  /**
   * @return a copy of all the triples
   */
  Collection<Triple> getTriples();


  /**
   * @return a fresh mutable set of every subject in the model
   */
  Collection<NmxField> getSubjects();


  boolean containsSubject(NmxField subject);


  /**
   * @return the rdf:value of the subject, or null
   */
  NmxField getValue(NmxField subject);


  /**
   * @return a new model holding the triples of the subject
   */
  RdfModel getWithSubject(NmxField subject);


  /**
   * @return a new model holding the triples with the predicate
   */
  RdfModel getWithPredicate(NmxField predicate);


  Collection<Triple> getCollectionWithSubject(NmxField subject);


  Collection<Triple> getCollectionWithPredicate(NmxField predicate);


  /**
   * @return the triples whose predicate is not the given one
   */
  Collection<Triple> getCollectionWithoutPredicate(NmxField predicate);


  Collection<Triple> getCollectionWithObject(NmxField object);


  Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object);


  Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate);


  Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate);


  Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object);


  /**
   * @return the only object for the subject and predicate, or null when there is none
   * @throws MultipleValuesException when there are several
   */
  NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
    throws MultipleValuesException;


  /**
   * @return the only triple with the subject and predicate; null when there is none or several
   */
  Triple getSingleTriple(NmxField subject, NmxField predicate);


  /**
   * @return the only object with the subject and predicate; null when there is none or several
   */
  NmxField getSingleObject(NmxField subject, NmxField predicate);


  /**
   * @return a model suitable for caching on disk: a detached snapshot of this one
   */
  RdfModelReadOnly getCachable();


  /**
   * Serialises the model with the given writer.
   */
  byte[] write(RdfWriter writer) throws IOException;
}
