package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.RdfSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A model over a delegate model, with the configuration metadata lookups. Queries read the
 * delegate live; changes go to the delegate when it is an {@link RdfModel} and are refused
 * otherwise (for example over a {@link RdfModelReadOnlyComposite}). Observers are registered on a
 * mutable delegate.
 */
public class MetaBundleReadOnly extends TriplesBundle
{
  private final RdfModelReadOnly m_delegate;


  /**
   * Keeps the model as the live delegate.
   */
  public MetaBundleReadOnly(RdfModelReadOnly model)
  {
    m_delegate = model == null ? new LightWeightTriplesBundle(16) : model;
  }


  /**
   * Builds its own model of the triples.
   */
  public MetaBundleReadOnly(Collection<Triple> triples)
  {
    m_delegate = new LightWeightTriplesBundle(triples == null ? new ArrayList<Triple>(0) : triples);
  }


  /**
   * Copies the delegate of the given bundle: a mutable delegate by its copy(), a read-only one as
   * a snapshot. Observers are not copied.
   */
  protected MetaBundleReadOnly(MetaBundleReadOnly toCopy)
  {
    RdfModelReadOnly delegate = toCopy.m_delegate;
    if (delegate instanceof RdfModel)
      m_delegate = ((RdfModel) delegate).copy();
    else
      m_delegate = new LightWeightTriplesBundle(delegate.getTriples());
  }


  protected RdfModelReadOnly getDelegate()
  {
    return m_delegate;
  }


  private RdfModel writable()
  {
    if (m_delegate instanceof RdfModel)
      return (RdfModel) m_delegate;
    throw new UnsupportedOperationException("The model is read-only");
  }


  /**
   * @return an independent mutable copy of the triples
   */
  @Override
  public NmxRdfModel copy()
  {
    return new LightWeightTriplesBundle(getTriples());
  }


  // ---------------------------------------------------------------- primitives, from the delegate

  @Override
  public boolean addTriple(Triple triple)
  {
    return writable().addTriple(triple);
  }


  @Override
  public boolean removeTriple(Triple triple)
  {
    return writable().removeTriple(triple);
  }


  /**
   * Registers the observer on a mutable delegate; a read-only delegate has no changes to report.
   */
  @Override
  public void addTriplesObserver(TriplesObserver observer)
  {
    if (m_delegate instanceof RdfModel)
      ((RdfModel) m_delegate).addTriplesObserver(observer);
  }


  @Override
  public int size()
  {
    return m_delegate.size();
  }


  @Override
  public boolean isEmpty()
  {
    return m_delegate.isEmpty();
  }


  @Override
  public Iterator<Triple> iterator()
  {
    return m_delegate.iterator();
  }


  @Override
  public Collection<Triple> getTriples()
  {
    return m_delegate.getTriples();
  }


  @Override
  public Collection<NmxField> getSubjects()
  {
    return m_delegate.getSubjects();
  }


  @Override
  public boolean containsSubject(NmxField subject)
  {
    return m_delegate.containsSubject(subject);
  }


  @Override
  public NmxField getValue(NmxField subject)
  {
    return m_delegate.getValue(subject);
  }


  @Override
  public Collection<Triple> getCollectionWithSubject(NmxField subject)
  {
    return m_delegate.getCollectionWithSubject(subject);
  }


  @Override
  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    return m_delegate.getCollectionWithObject(object);
  }


  @Override
  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    return m_delegate.getCollectionWithPredicate(predicate);
  }


  @Override
  public Collection<Triple> getCollectionWithoutPredicate(NmxField predicate)
  {
    return m_delegate.getCollectionWithoutPredicate(predicate);
  }


  @Override
  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    return m_delegate.getCollectionWithPredicateObject(predicate, object);
  }


  @Override
  public Collection<Triple> getCollectionWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return m_delegate.getCollectionWithSubjectPredicate(subject, predicate);
  }


  @Override
  boolean contains(Triple triple)
  {
    if (m_delegate instanceof AbstractRdfModelReadOnly)
      return ((AbstractRdfModelReadOnly) m_delegate).contains(triple);
    return super.contains(triple);
  }


  /**
   * @return the delegate's prefix, or null
   */
  @Override
  public NmxField getPrefix()
  {
    if (m_delegate instanceof NmxRdfModelReadOnly)
      return ((NmxRdfModelReadOnly) m_delegate).getPrefix();
    return null;
  }


  // ---------------------------------------------------------------- metadata lookups

  /**
   * @return the only resource of the type, or null
   * @throws MultipleValuesException when there are several
   */
  public NmxField getResource(NmxField type) throws MultipleValuesException
  {
    Collection<NmxField> resources = getResourcesOfType(type);
    if (resources.size() > 1)
      throw new MultipleValuesException(resources.size() + " resources of type " + type);
    return first(resources);
  }


  /**
   * @return the resources of the type and index whose parent has the parent type and index;
   *   negative indexes match any
   */
  public List<NmxField> getResources(NmxField parentType, int parentIndex, NmxField type, int index)
  {
    return findResources(parentType, parentIndex, type, index);
  }


  public NmxField getUnits(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, NmxSchema.TERMS_UNITS));
  }


  public NmxField getDataType(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, NmxSchema.TERMS_DATATYPE));
  }


  public NmxField getCommentField(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_COMMENT));
  }


  /**
   * @return the xsd minimum as stored: a number, or a resource whose value is the number
   */
  public NmxField getMinimumValue(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, RdfSchema.XSD_MINIMUM));
  }


  public NmxField getMaximumValue(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, RdfSchema.XSD_MAXIMUM));
  }


  /**
   * @return the resource having this one as a part, or null
   * @throws MultipleValuesException when several have it
   */
  public NmxField getOwnerOfResource(NmxField resource) throws MultipleValuesException
  {
    Collection<NmxField> parents = getParents(resource);
    if (parents.size() > 1)
      throw new MultipleValuesException(resource + " has " + parents.size() + " owners");
    return first(parents);
  }


  /**
   * @return the positions of the given parts among the owner's ordered parts (parts without one
   *   are left out)
   * @throws SchemaException when a part holds several positions
   */
  public Set<Integer> getOrdersForParts(NmxField owner, Collection<NmxField> parts) throws SchemaException
  {
    Set<Integer> result = new TreeSet<Integer>();
    for (NmxField part : parts)
    {
      int order = getOrderForPart(owner, part);
      if (order >= 1)
        result.add(order);
    }
    return result;
  }


  /**
   * @return a position after every part of the owner: with two parts at 1 and 2, 3
   * @throws SchemaException when the owner's parts break the schema
   */
  public int getNextAvailableOrder(NmxField owner) throws SchemaException
  {
    int last = 0;
    for (Triple triple : getCollectionWithSubject(owner))
    {
      if (isSequencePredicate(triple.getPredicateField()))
        last = Math.max(last, triple.getPredicateField().getIndex());
    }
    return Math.max(last, getParts(owner).size()) + 1;
  }
}
