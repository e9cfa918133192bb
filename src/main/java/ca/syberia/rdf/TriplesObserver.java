package ca.syberia.rdf;

/**
 * Told of each triple added to or removed from an observed model.
 */
public interface TriplesObserver
{
  void tripleAdded(Triple triple);


  void tripleRemoved(Triple triple);
}
