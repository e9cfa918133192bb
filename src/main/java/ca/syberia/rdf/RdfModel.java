package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A mutable set of RDF triples. A triple is held at most once; changes are reported to the
 * registered observers.
 */
public interface RdfModel extends RdfModelReadOnly
{
  /**
   * @return an independent copy; observers are not copied
   */
  RdfModel copy();


  /**
   * @return true when the triple was not there before
   */
  boolean addTriple(Triple triple);


  /**
   * @return the triple now in the model
   */
  Triple addTriple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral);


  Triple addTriple(NmxField subject, NmxField predicate, NmxField object, Triple.ObjectType objectType);


  /**
   * @return true when any triple was added
   */
  boolean addTriples(Iterable<Triple> triples);


  /**
   * Removes the triple equal to the given one.
   *
   * @return true when it was found
   */
  boolean removeTriple(Triple triple);


  boolean removeTriples(Iterable<Triple> triples);


  /**
   * @return the removed triples of the subject
   */
  Collection<Triple> removeSubject(NmxField subject);


  /**
   * Replaces the triples with the same subject and predicate by the given one.
   *
   * @return true when the model changed
   */
  boolean updateTriple(Triple triple);


  /**
   * Sets the rdf:value of the subject, with the literal flag of the value.
   *
   * @return the previous value, or null
   */
  NmxField setValue(NmxField subject, NmxField value);


  NmxField setValue(NmxField subject, NmxField value, boolean isLiteral);


  /**
   * Finds subject/rdf:value and replaces it, or creates a new triple.
   *
   * @return the previous value, or null
   */
  NmxField updateValue(NmxField subject, NmxField value);


  /**
   * Replaces every object of the subject and predicate by the given one.
   *
   * @return the new triple
   */
  Triple setObject(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral);


  /**
   * Adds the triples over this model: an rdf:value in them replaces the subject's value here.
   *
   * @throws MultipleValuesException when the triples hold several values for one subject
   */
  boolean overlayTriples(Iterable<Triple> triples) throws MultipleValuesException;


  /**
   * Adds the triples beneath this model: an rdf:value in them is taken only for subjects without
   * a value here.
   *
   * @throws MultipleValuesException when the triples hold several values for one subject
   */
  boolean underlayTriples(Iterable<Triple> triples) throws MultipleValuesException;


  /**
   * The observer is told of every triple added to or removed from this model.
   */
  void addTriplesObserver(TriplesObserver observer);
}
