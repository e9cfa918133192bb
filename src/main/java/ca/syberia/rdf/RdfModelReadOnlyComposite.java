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
  private volatile Map<K, RdfModelReadOnly> m_models = Collections.emptyMap();


  public RdfModelReadOnlyComposite()
  {
  }


  public synchronized void addModel(K key, RdfModelReadOnly model)
  {
    if (model == null)
      throw new IllegalArgumentException("Null model for " + key);
    Map<K, RdfModelReadOnly> models = new LinkedHashMap<K, RdfModelReadOnly>(m_models);
    models.put(key, model);
    m_models = Collections.unmodifiableMap(models);
  }


  private Collection<RdfModelReadOnly> models()
  {
    return m_models.values();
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
    if (models.size() == 1)
      return models.iterator().next().size();
    return union().size();
  }


  @Override
  public boolean isEmpty()
  {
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
    final Iterator<Triple> triples = models.size() == 1
      ? models.iterator().next().iterator() : union().iterator();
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
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getCollectionWithSubject(subject));
    return new ArrayList<Triple>(result);
  }


  @Override
  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getCollectionWithObject(object));
    return new ArrayList<Triple>(result);
  }


  @Override
  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getCollectionWithPredicate(predicate));
    return new ArrayList<Triple>(result);
  }


  @Override
  public Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getCollectionWithSubjectPredicate(subject, predicate));
    return new ArrayList<Triple>(result);
  }


  @Override
  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    Set<Triple> result = new LinkedHashSet<Triple>();
    for (RdfModelReadOnly model : models())
      result.addAll(model.getCollectionWithPredicateObject(predicate, object));
    return new ArrayList<Triple>(result);
  }
}
