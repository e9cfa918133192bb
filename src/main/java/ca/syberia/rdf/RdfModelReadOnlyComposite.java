/*
 * Presents several read-only models as one by walking a copy-on-write map of models in the order
 * their keys were first added. Writers rebuild and republish the whole map under the lock, so
 * readers take a snapshot through the volatile field without locking. Set-valued queries merge
 * each model's answer into an insertion-ordered set, so shared triples appear once. Single-value
 * lookups stop at the first model that answers non-null. Size and iteration go straight to the
 * model when there is exactly one.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A live read-only union of models, each added under a key. Models may be added after the
 * composite is in use; a model added under a key already present replaces the earlier one. A
 * triple held by several models counts once. Single-value lookups take the first model (in the
 * order the keys were first added) that answers.
 *
 * @param <K> the key type
 */
public class RdfModelReadOnlyComposite<K> extends AbstractRdfModelReadOnly
{
  /**
   * Never changed in place, only replaced by a new unmodifiable map; it starts empty, so a
   * composite with no models answers as an empty model.
   */
  private volatile Map<K, RdfModelReadOnly> m_models = Collections.emptyMap();


  public RdfModelReadOnlyComposite()
  {
  }


  public synchronized void addModel(K key, RdfModelReadOnly model)
  {
    if (model == null)
      throw new IllegalArgumentException("Null model for " + key);
    // A LinkedHashMap keeps a key's first position on a repeated put, so a model replaced under an
    // existing key keeps its place in lookup order.
    Map<K, RdfModelReadOnly> models = new LinkedHashMap<K, RdfModelReadOnly>(m_models);
    models.put(key, model);
    // The volatile write publishes the fully built map; a reader already looping over the old map
    // keeps that snapshot.
    m_models = Collections.unmodifiableMap(models);
  }


  private Collection<RdfModelReadOnly> models()
  {
    // Callers that need both a count and an iteration hold this result in a local, so both refer
    // to one snapshot.
    return m_models.values();
  }


  /**
   * @return the triples the query finds in the models, a triple found in several once
   */
  private Collection<Triple> collect(Function<RdfModelReadOnly, Collection<Triple>> query)
  {
    // Drops duplicates and keeps first-seen order: model A giving t1,t2 and model B giving t2,t3
    // yields t1,t2,t3.
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(query.apply(model));
    return new ArrayList<Triple>(result);
  }


  private Set<Triple> union()
  {
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
    {
      for (Triple triple : model)
        result.add(triple);
    }
    return result;
  }


  @Override
  public int size()
  {
    Collection<RdfModelReadOnly> models = models();
    // One model needs no deduplication, so its own size avoids building the union; with no models
    // the union is empty and the size is 0.
    if (models.size() == 1)
      return models.iterator().next().size();
    return union().size();
  }


  @Override
  public boolean isEmpty()
  {
    // With no models the loop does not run and the composite reports empty.
    for (RdfModelReadOnly model : models())
    {
      if (!model.isEmpty())
        return false;
    }
    return true;
  }


  @Override
  public Iterator<Triple> iterator()
  {
    Collection<RdfModelReadOnly> models = models();
    // The union is built at this call, so the iterator does not see models or triples added later.
    final Iterator<Triple> triples = models.size() == 1
      ? models.iterator().next().iterator() : union().iterator();
    // The wrapper exposes only hasNext and next; remove falls to the Iterator default, which
    // throws UnsupportedOperationException, so even the lone model's iterator cannot change it.
    return new Iterator<Triple>()
    {
      @Override
      public boolean hasNext()
      {
        return triples.hasNext();
      }


      @Override
      public Triple next()
      {
        return triples.next();
      }
    };
  }


  @Override
  public Collection<Triple> getTriples()
  {
    return new ArrayList<Triple>(union());
  }


  @Override
  public Collection<NmxField> getSubjects()
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getSubjects());
    return result;
  }


  @Override
  public boolean containsSubject(NmxField subject)
  {
    for (RdfModelReadOnly model : models())
    {
      if (model.containsSubject(subject))
        return true;
    }
    return false;
  }


  @Override
  public NmxField getValue(NmxField subject)
  {
    // The first model in key order with a value wins, even when a later model holds a different
    // one.
    for (RdfModelReadOnly model : models())
    {
      NmxField value = model.getValue(subject);
      if (value != null)
        return value;
    }
    return null;
  }


  @Override
  public Collection<Triple> getCollectionWithSubject(NmxField subject)
  {
    return collect(model -> model.getCollectionWithSubject(subject));
  }


  @Override
  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    return collect(model -> model.getCollectionWithObject(object));
  }


  @Override
  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    return collect(model -> model.getCollectionWithPredicate(predicate));
  }


  @Override
  public Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return collect(model -> model.getCollectionWithSubjectPredicate(subject, predicate));
  }


  @Override
  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    return collect(model -> model.getCollectionWithPredicateObject(predicate, object));
  }
}
