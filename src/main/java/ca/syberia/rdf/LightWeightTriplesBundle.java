/*
 * Holds each triple once in an insertion-ordered set, with two maps from subject field and from
 * object field to the triples carrying them. store and unindex keep the three in step, so a key
 * stays in an index only while it has triples. Triple changes and reads lock on the instance.
 * Observer callbacks run after the lock is released, so an observer may call back into the model.
 * Query results are copies.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mutable model kept in memory: the triples in insertion order, indexed by subject and by
 * object. Iteration runs over a snapshot, so the model may be changed while it is iterated.
 * Observers are told of each change after it is made.
 */
public class LightWeightTriplesBundle extends TriplesBundle
{
  private final Set<Triple> m_triples;
  private final Map<NmxField, Set<Triple>> m_bySubject;
  private final Map<NmxField, Set<Triple>> m_byObject;
  /**
   * A copy-on-write list lets the notification loops run while another thread registers an
   * observer, without a ConcurrentModificationException.
   */
  private final List<TriplesObserver> m_observers = new CopyOnWriteArrayList<TriplesObserver>();


  /**
   * @param initialCapacity the number of triples expected
   */
  public LightWeightTriplesBundle(int initialCapacity)
  {
    // Sized so the expected count stays under the default 0.75 load factor: 12 expected gives
    // 12*4/3+1 = 17. Small, zero or negative counts fall to the floor of 16.
    int capacity = Math.max(16, initialCapacity * 4 / 3 + 1);
    m_triples = new LinkedHashSet<Triple>(capacity);
    // The indexes get a quarter of that capacity, also floored at 16: 17/4 = 4, so 16.
    m_bySubject = new HashMap<NmxField, Set<Triple>>(Math.max(16, capacity / 4));
    m_byObject = new HashMap<NmxField, Set<Triple>>(Math.max(16, capacity / 4));
  }


  /**
   * Copies the given triples.
   */
  public LightWeightTriplesBundle(Collection<Triple> triples)
  {
    // Fills through store and not addTriple, so no lock is taken and no observer is called.
    // Duplicates in the collection are kept once.
    this(triples.size());
    for (Triple triple : triples)
      store(triple);
  }


  @Override
  public LightWeightTriplesBundle copy()
  {
    // getTriples copies under the lock. The new bundle starts with no observers.
    return new LightWeightTriplesBundle(getTriples());
  }


  private boolean store(Triple triple)
  {
    // The set decides on duplicates by equals. A triple already held returns false before the
    // indexes are touched, so no bucket gets it twice.
    if (!m_triples.add(triple))
      return false;
    // Buckets are insertion-ordered, so per-subject results and getValue follow the order the
    // triples were added.
    m_bySubject.computeIfAbsent(triple.getSubjectField(), k -> new LinkedHashSet<Triple>(4)).add(triple);
    m_byObject.computeIfAbsent(triple.getObjectField(), k -> new LinkedHashSet<Triple>(4)).add(triple);
    return true;
  }


  private static void unindex(Map<NmxField, Set<Triple>> index, NmxField key, Triple triple)
  {
    Set<Triple> triples = index.get(key);
    // A bucket left empty is dropped, so containsSubject and getSubjects stop reporting a key
    // whose last triple is gone.
    if (triples != null && triples.remove(triple) && triples.isEmpty())
      index.remove(key);
  }


  @Override
  public boolean addTriple(Triple triple)
  {
    boolean added;
    synchronized (this)
    {
      added = store(triple);
    }
    if (added)
    {
      // Only a real change notifies, in registration order. A duplicate add tells nobody.
      for (TriplesObserver observer : m_observers)
        observer.tripleAdded(triple);
    }
    return added;
  }


  @Override
  public boolean removeTriple(Triple triple)
  {
    boolean removed;
    synchronized (this)
    {
      // The main set decides whether the triple was held. The indexes are cleaned only when it
      // was.
      removed = m_triples.remove(triple);
      if (removed)
      {
        unindex(m_bySubject, triple.getSubjectField(), triple);
        unindex(m_byObject, triple.getObjectField(), triple);
      }
    }
    if (removed)
    {
      for (TriplesObserver observer : m_observers)
        observer.tripleRemoved(triple);
    }
    return removed;
  }


  @Override
  public void addTriplesObserver(TriplesObserver observer)
  {
    if (observer == null)
      return;
    for (TriplesObserver registered : m_observers)
    {
      // Compared by identity, so the same instance registered twice is kept once.
      if (registered == observer)
        return;
    }
    m_observers.add(observer);
  }


  @Override
  public synchronized int size()
  {
    return m_triples.size();
  }


  /**
   * Iterates over a snapshot; remove() removes the current triple from the model.
   */
  @Override
  public Iterator<Triple> iterator()
  {
    final Iterator<Triple> snapshot;
    synchronized (this)
    {
      // The copy is taken under the lock and walked outside it. Changes made afterwards are not
      // seen by this iterator.
      snapshot = new ArrayList<Triple>(m_triples).iterator();
    }
    return new Iterator<Triple>()
    {
      private Triple m_current;


      @Override
      public boolean hasNext()
      {
        return snapshot.hasNext();
      }


      @Override
      public Triple next()
      {
        m_current = snapshot.next();
        return m_current;
      }


      @Override
      public void remove()
      {
        if (m_current == null)
          throw new IllegalStateException();
        // Goes through removeTriple, so the indexes and observers are updated. The snapshot itself
        // is unchanged.
        removeTriple(m_current);
        m_current = null;
      }
    };
  }


  @Override
  public synchronized Collection<Triple> getTriples()
  {
    return new ArrayList<Triple>(m_triples);
  }


  @Override
  public synchronized Collection<NmxField> getSubjects()
  {
    // Copies the keys of a HashMap, so the order is the map's and not insertion order.
    return new LinkedHashSet<NmxField>(m_bySubject.keySet());
  }


  @Override
  public synchronized boolean containsSubject(NmxField subject)
  {
    return m_bySubject.containsKey(subject);
  }


  @Override
  public synchronized Collection<Triple> getCollectionWithSubject(NmxField subject)
  {
    Set<Triple> triples = m_bySubject.get(subject);
    return triples == null ? new ArrayList<Triple>(0) : new ArrayList<Triple>(triples);
  }


  @Override
  public synchronized Collection<Triple> getCollectionWithObject(NmxField object)
  {
    Set<Triple> triples = m_byObject.get(object);
    return triples == null ? new ArrayList<Triple>(0) : new ArrayList<Triple>(triples);
  }


  @Override
  public synchronized NmxField getValue(NmxField subject)
  {
    Set<Triple> triples = m_bySubject.get(subject);
    if (triples != null)
    {
      for (Triple triple : triples)
      {
        // With several value triples, the one added earliest wins.
        if (triple.isValueTriple())
          return triple.getObjectField();
      }
    }
    return null;
  }


  @Override
  public synchronized Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return select(m_bySubject.get(subject), predicate);
  }


  @Override
  public synchronized Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    // Narrows by the object index first, then filters by predicate.
    return select(m_byObject.get(object), predicate);
  }


  /**
   * An unknown key gives a null bucket and so an empty list. Otherwise it is a linear scan of the
   * bucket.
   */
  private static List<Triple> select(Set<Triple> triples, NmxField predicate)
  {
    List<Triple> result = new ArrayList<Triple>(2);
    if (triples != null)
    {
      for (Triple triple : triples)
      {
        if (triple.getPredicateField().equals(predicate))
          result.add(triple);
      }
    }
    return result;
  }


  @Override
  synchronized boolean contains(Triple triple)
  {
    return m_triples.contains(triple);
  }
}
