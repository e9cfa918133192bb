/*
 * A model that holds nothing and cannot be filled: size is zero, iteration yields nothing and
 * lookups by subject or object return empty lists. copy() gives a mutable in-memory model, so a
 * caller needing to write starts from a copy.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The shared empty bundle: additions are refused, removals find nothing, observers are ignored.
 */
final class EmptyTriplesBundle extends TriplesBundle
{
  @Override
  public NmxRdfModel copy()
  {
    // Capacity 1 becomes 1*4/3+1 = 2 in the constructor and is raised to its floor of 16, so the
    // copy is an ordinary empty bundle with default-sized tables.
    return new LightWeightTriplesBundle(1);
  }


  /**
   * @throws UnsupportedOperationException always
   */
  @Override
  public boolean addTriple(Triple triple)
  {
    throw new UnsupportedOperationException("The empty model cannot hold " + triple);
  }


  @Override
  public boolean removeTriple(Triple triple)
  {
    return false;
  }


  @Override
  public void addTriplesObserver(TriplesObserver observer)
  {
  }


  @Override
  public int size()
  {
    return 0;
  }


  @Override
  public Iterator<Triple> iterator()
  {
    return Collections.emptyIterator();
  }


  @Override
  public Collection<Triple> getCollectionWithSubject(NmxField subject)
  {
    // A new list on each call, so a caller that adds to it changes nothing shared.
    return new ArrayList<Triple>(0);
  }


  @Override
  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    return new ArrayList<Triple>(0);
  }
}
