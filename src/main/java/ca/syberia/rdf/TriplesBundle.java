/*
 * Implements the changes and schema queries of the model on a few primitives that subclasses
 * supply: adding and removing one triple, iteration, size, and lookups by subject, object or
 * predicate. The replace-style setters (setObject, setValue, setType, setLabel) remove the
 * conflicting triples of a subject and predicate before adding the new one. Containment is walked
 * breadth-first through dc:hasPart and rdf:_n links for documents, deep parts and ancestors. Class
 * checks go through SchemaFinder, which joins this model's rdfs:subClassOf triples with the
 * installed schema's. Equality and hashing depend only on the triples held.
 */
package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.RdfSequenceToken;
import ca.syberia.rdf.schema.Label;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The general model implementation: the schema queries and setters of {@link NmxRdfModel}, built
 * on a few primitives (iteration, size, the triples of a subject or an object, adding and removing
 * one triple, observers) that subclasses provide.
 * <p>
 * Containment: a part is linked from its parent by dc:hasPart or, for ordered parts, by an rdf:_n
 * predicate whose n is the 1-based position. Subclasses come from rdfs:subClassOf triples in the
 * model and in the installed schema ({@link SchemaFinder}).
 */
public abstract class TriplesBundle extends AbstractRdfModelReadOnly implements NmxRdfModel
{
  /**
   * Shared empty bundle: it stays empty, ignores observers and removals, and refuses additions.
   */
  public static final TriplesBundle EMPTY_BUNDLE = new EmptyTriplesBundle();

  /**
   * The sequence predicate for position n is this text followed by n, e.g. position 3 gives the
   * resource ending in "#_3".
   */
  private static final String RDF_SEQUENCE_PREFIX = "http://www.w3.org/1999/02/22-rdf-syntax-ns#_";


  /**
   * Package-private, so only classes in this package can extend the bundle.
   */
  TriplesBundle() {}


  /**
   * @throws IllegalArgumentException when a subject has more than one rdf:value
   */
  public static void assertNoDuplicateValues(Iterable<Triple> triples)
  {
    // Maps each subject to the value it was first seen with.
    Map<NmxField, NmxField> values = new HashMap<NmxField, NmxField>();
    for (Triple triple : triples)
    {
      if (!triple.isValueTriple())
        continue;
      NmxField previous = values.put(triple.getSubjectField(), triple.getObjectField());
      // Repeating the same value passes: a subject with value 1 twice is accepted, with 1 and then
      // 2 it throws.
      if (previous != null && !previous.equals(triple.getObjectField()))
        throw new IllegalArgumentException("Several values for " + triple.getSubjectField() + ": "
          + previous + " and " + triple.getObjectField());
    }
  }


  // ---------------------------------------------------------------- changes

  @Override
  public abstract NmxRdfModel copy();


  @Override
  public Triple addTriple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
  {
    // With isLiteral set, a resource object is turned into a literal of the same text before the
    // triple is added.
    Triple triple = TripleFactory.triple(subject, predicate, object, isLiteral);
    addTriple(triple);
    return triple;
  }


  @Override
  public Triple addTriple(NmxField subject, NmxField predicate, NmxField object,
                          Triple.ObjectType objectType)
  {
    return addTriple(subject, predicate, object, objectType == Triple.ObjectType.LITERAL);
  }


  @Override
  public boolean addTriples(Iterable<Triple> triples)
  {
    boolean changed = false;
    // The non-short-circuit |= adds every triple even after one has changed the model; the result
    // is true if any addition did.
    for (Triple triple : triples)
      changed |= addTriple(triple);
    return changed;
  }


  @Override
  public boolean removeTriples(Iterable<Triple> triples)
  {
    boolean changed = false;
    for (Triple triple : triples)
      changed |= removeTriple(triple);
    return changed;
  }


  @Override
  public Collection<Triple> removeSubject(NmxField subject)
  {
    Collection<Triple> removed = new ArrayList<Triple>();
    for (Triple triple : getCollectionWithSubject(subject))
    {
      // Only triples whose removal changed the model are reported.
      if (removeTriple(triple))
        removed.add(triple);
    }
    return removed;
  }


  @Override
  public boolean updateTriple(Triple triple)
  {
    boolean changed = false;
    // Every other object of this subject and predicate is removed, so the predicate ends with the
    // one object; an equal triple already present is left in place.
    for (Triple old : getCollectionWithSubjectPredicate(triple.getSubjectField(), triple.getPredicateField()))
    {
      if (!old.equals(triple))
        changed |= removeTriple(old);
    }
    changed |= addTriple(triple);
    return changed;
  }


  @Override
  public Triple setObject(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
  {
    // A null object clears all objects of the subject and predicate and returns null.
    if (object == null)
    {
      for (Triple old : getCollectionWithSubjectPredicate(subject, predicate))
        removeTriple(old);
      return null;
    }
    Triple triple = TripleFactory.triple(subject, predicate, object, isLiteral);
    updateTriple(triple);
    return triple;
  }


  /**
   * A null value removes the subject's value.
   */
  @Override
  public NmxField setValue(NmxField subject, NmxField value)
  {
    // The literal flag is taken from the value itself, so a resource value stays a resource.
    return setValue(subject, value, value != null && value.isLiteral());
  }


  @Override
  public NmxField setValue(NmxField subject, NmxField value, boolean isLiteral)
  {
    // Read before the change so the previous value can be returned.
    NmxField old = getValue(subject);
    setObject(subject, PredefinedTokens.RDF_VALUE, value, isLiteral);
    return old;
  }


  @Override
  public NmxField updateValue(NmxField subject, NmxField value)
  {
    return setValue(subject, value);
  }


  @Override
  public boolean overlayTriples(Iterable<Triple> triples) throws MultipleValuesException
  {
    // The whole batch is checked first, so a batch giving one subject two values throws
    // MultipleValuesException before anything is added.
    assertSingleValues(triples);
    boolean changed = false;
    for (Triple triple : triples)
    {
      // An incoming rdf:value replaces the existing one; any other triple is added beside what is
      // there.
      if (triple.isValueTriple())
        changed |= updateTriple(triple);
      else
        changed |= addTriple(triple);
    }
    return changed;
  }


  @Override
  public boolean underlayTriples(Iterable<Triple> triples) throws MultipleValuesException
  {
    assertSingleValues(triples);
    boolean changed = false;
    for (Triple triple : triples)
    {
      // An incoming rdf:value is added only where the subject has none yet, so existing values win
      // over the underlay.
      if (!triple.isValueTriple() || getValue(triple.getSubjectField()) == null)
        changed |= addTriple(triple);
    }
    return changed;
  }


  private static void assertSingleValues(Iterable<Triple> triples) throws MultipleValuesException
  {
    try
    {
      assertNoDuplicateValues(triples);
    }
    catch (IllegalArgumentException e)
    {
      // Turns the unchecked failure into the checked exception with the same message.
      throw new MultipleValuesException(e.getMessage());
    }
  }


  /**
   * Models do not react to their own changes; subclasses may keep indexes here.
   */
  @Override
  public void tripleAdded(Triple triple)
  {
  }


  @Override
  public void tripleRemoved(Triple triple)
  {
  }


  @Override
  public void addPart(NmxField parent, NmxField part)
  {
    addTriple(parent, PredefinedTokens.DC_HAS_PART, part, false);
  }


  @Override
  public void addPart(NmxField parent, NmxField part, Triple.ObjectType objectType)
  {
    addTriple(parent, PredefinedTokens.DC_HAS_PART, part, objectType);
  }


  /**
   * A part already at another position under the parent is moved.
   */
  @Override
  public void addOrderedPart(NmxField parent, NmxField part, int order) throws SchemaException
  {
    // Positions are 1-based; 0 and negative orders are refused.
    if (order < 1)
      throw new SchemaException("Order " + order + " of " + part + " in " + parent + " is not positive");
    NmxField predicate = sequencePredicate(order);
    Collection<NmxField> taken = getObjectsWithSubjectPredicate(parent, predicate);
    // The part already at this position makes the call a no-op.
    if (taken.contains(part))
      return;
    // A position held by another part is refused rather than displaced.
    if (!taken.isEmpty())
      throw new SchemaException("Order " + order + " in " + parent + " is taken by " + taken.iterator().next());
    // Drops the part's other rdf:_n links from this parent, so it keeps one position: a part at _2
    // ordered to _5 loses its _2 triple. dc:hasPart links stay.
    for (Triple old : getCollectionWithObject(part))
    {
      if (old.getSubjectField().equals(parent) && isSequencePredicate(old.getPredicateField()))
        removeTriple(old);
    }
    addTriple(parent, predicate, part, false);
  }


  @Override
  public boolean removePart(NmxField parent, NmxField part)
  {
    boolean removed = false;
    for (Triple triple : getCollectionWithObject(part))
    {
      // Removes both dc:hasPart and rdf:_n links from this parent; links from other parents stay.
      if (triple.getSubjectField().equals(parent) && isPartPredicate(triple.getPredicateField()))
        removed |= removeTriple(triple);
    }
    return removed;
  }


  @Override
  public Collection<Triple> removeDocument(NmxField resource)
  {
    // The document plus the triples that point at the resource, so no link to the removed root is
    // left; triples pointing from outside at deeper parts are not included.
    Set<Triple> document = new LinkedHashSet<Triple>(getDocumentAsCollection(resource));
    document.addAll(getCollectionWithObject(resource));
    List<Triple> removed = new ArrayList<Triple>(document.size());
    for (Triple triple : document)
    {
      if (removeTriple(triple))
        removed.add(triple);
    }
    return removed;
  }


  @Override
  public NmxField setLabel(NmxField resource, String label)
  {
    // A string label is stored as a literal; a null string removes the label.
    return setLabel(resource, label == null ? null : NmxFieldFactory.loadLiteral(label), false);
  }


  @Override
  public NmxField setLabel(NmxField resource, NmxField label)
  {
    return setLabel(resource, label, false);
  }


  /**
   * Replaces the literal label or label reference of the resource. A null label removes it.
   */
  @Override
  public NmxField setLabel(NmxField resource, NmxField label, boolean isReference)
  {
    NmxField old = getRawLabel(resource);
    // The new triple is built first, so an identical existing triple is kept rather than removed
    // and re-added.
    Triple triple = label == null ? null : new Label(label, isReference).getTriple(null, resource);
    for (Triple t : getCollectionWithSubject(resource))
    {
      // Both the literal label and the label reference are removed, so after the call the resource
      // holds at most one of them.
      if (isLabelPredicate(t.getPredicateField()) && !t.equals(triple))
        removeTriple(t);
    }
    if (triple != null)
      addTriple(triple);
    return old;
  }


  @Override
  public void setSubClassOf(NmxField type, NmxField parentType)
  {
    addTriple(type, RdfSchema.RDFS_SUBCLASSOF, parentType, false);
  }


  @Override
  public NmxField setType(NmxField resource, NmxField type)
  {
    NmxField old = getType(resource);
    // setObject replaces every existing type, leaving at most one.
    setObject(resource, RdfSchema.RDF_TYPE, type, false);
    return old;
  }


  /**
   * A negative index removes the type index.
   */
  @Override
  public NmxField setTypeIndex(NmxField resource, int typeIndex)
  {
    NmxField old = first(getObjectsWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_INDEX));
    // Stored as a literal number; a negative index passes null and so clears the index.
    setObject(resource, PredefinedTokens.NMX_TERMS_INDEX, typeIndex < 0 ? null : NmxNumber.get(typeIndex), true);
    return old;
  }


  // ---------------------------------------------------------------- schema queries

  /**
   * With several types (which the model should not hold) the first found is returned.
   */
  @Override
  public NmxField getType(NmxField resource)
  {
    return first(getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_TYPE));
  }


  @Override
  public int getIndex(NmxField resource)
  {
    // -1 when the index is missing or not a number, through toInt.
    return toInt(first(getObjectsWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_INDEX)));
  }


  @Override
  public boolean isType(NmxField resource, NmxField type)
  {
    // Exact type only; subclasses are matched by isResourceSubClassOf.
    return getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_TYPE).contains(type);
  }


  @Override
  public boolean isSubClassOf(NmxField type, NmxField parentType)
  {
    return SchemaFinder.isSubClassOf(this, type, parentType);
  }


  @Override
  public boolean isResourceSubClassOf(NmxField resource, NmxField type)
  {
    for (NmxField resourceType : getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_TYPE))
    {
      // A resource with several types matches if any one of them equals the type or descends from
      // it.
      if (resourceType.equals(type) || isSubClassOf(resourceType, type))
        return true;
    }
    return false;
  }


  @Override
  public Collection<NmxField> getParts(NmxField parent)
  {
    return new ArrayList<NmxField>(partsIn(getCollectionWithSubject(parent)));
  }


  @Override
  public List<NmxField> getOrderedParts(NmxField parent)
  {
    // The TreeMap sorts positions numerically, so _10 comes after _2, not before it as text would.
    TreeMap<Integer, List<NmxField>> ordered = new TreeMap<Integer, List<NmxField>>();
    List<NmxField> unordered = new ArrayList<NmxField>();
    for (Triple triple : getCollectionWithSubject(parent))
    {
      NmxField predicate = triple.getPredicateField();
      if (isSequencePredicate(predicate))
        ordered.computeIfAbsent(predicate.getIndex(), k -> new ArrayList<NmxField>()).add(triple.getObjectField());
      else if (PredefinedTokens.DC_HAS_PART.equals(predicate))
        unordered.add(triple.getObjectField());
    }
    // Ordered parts come first, then dc:hasPart parts in triple order, each part once at its
    // earliest place: _2→b, _1→a, hasPart c, hasPart a gives a, b, c.
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    for (List<NmxField> parts : ordered.values())
      result.addAll(parts);
    result.addAll(unordered);
    return new ArrayList<NmxField>(result);
  }


  @Override
  public boolean hasParts(NmxField parent)
  {
    for (Triple triple : getCollectionWithSubject(parent))
    {
      if (isPartPredicate(triple.getPredicateField()))
        return true;
    }
    return false;
  }


  @Override
  public Collection<NmxField> getDeepParts(NmxField resource)
  {
    Set<NmxField> parts = partsIn(getDocumentAsCollection(resource));
    // The walk starts from the resource, so a containment cycle back to it would list it as its
    // own part; it is removed here.
    parts.remove(resource);
    return new ArrayList<NmxField>(parts);
  }


  @Override
  public Collection<NmxField> getDeepPartsOfTypeOrSubclass(NmxField resource, NmxField type)
  {
    Collection<NmxField> result = getDeepParts(resource);
    // getDeepParts returns a new list, so filtering it in place leaves the model unchanged.
    result.removeIf(part -> !isResourceSubClassOf(part, type));
    return result;
  }


  @Override
  public NmxField getPartOfType(NmxField parent, NmxField type) throws MultipleValuesException
  {
    Collection<NmxField> parts = getPartsOfType(parent, type);
    // More than one match throws; none gives null.
    if (parts.size() > 1)
      throw new MultipleValuesException(parts.size() + " parts of type " + type + " in " + parent);
    return first(parts);
  }


  @Override
  public Collection<NmxField> getPartsOfType(NmxField parent, NmxField type)
  {
    return getPartsOfType(parent, type, -1);
  }


  @Override
  public Collection<NmxField> getPartsOfType(NmxField parent, NmxField type, int index)
  {
    Collection<NmxField> result = getParts(parent);
    // A negative index skips the index test and keeps parts of the exact type only.
    result.removeIf(part -> !isType(part, type) || (index >= 0 && getIndex(part) != index));
    return result;
  }


  @Override
  public Collection<NmxField> getPartsOfTypeOrSubclass(NmxField parent, NmxField type)
  {
    Collection<NmxField> result = getParts(parent);
    result.removeIf(part -> !isResourceSubClassOf(part, type));
    return result;
  }


  @Override
  public Collection<NmxField> getParents(NmxField part)
  {
    Set<NmxField> parents = new LinkedHashSet<NmxField>();
    for (Triple triple : getCollectionWithObject(part))
    {
      if (isPartPredicate(triple.getPredicateField()))
        parents.add(triple.getSubjectField());
    }
    return new ArrayList<NmxField>(parents);
  }


  @Override
  public NmxField getParent(NmxField part)
  {
    Collection<NmxField> parents = getParents(part);
    // Null both when the part has no parent and when it has several.
    return parents.size() == 1 ? parents.iterator().next() : null;
  }


  @Override
  public Collection<NmxField> getResourcesOfType(NmxField type)
  {
    return getSubjectsWithPredicateObject(RdfSchema.RDF_TYPE, type);
  }


  @Override
  public Collection<NmxField> getResourcesOfType(NmxField type, int index)
  {
    Collection<NmxField> result = getResourcesOfType(type);
    if (index >= 0)
      result.removeIf(resource -> getIndex(resource) != index);
    return result;
  }


  @Override
  public Collection<NmxField> getResourcesOfTypeOrSubclass(NmxField type)
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>(getResourcesOfType(type));
    // Adds the resources of each direct or indirect subclass from the model and the installed
    // schema; the set lists a resource with several matching types once.
    for (NmxField subClass : SchemaFinder.getSubClassesOf(this, type))
      result.addAll(getResourcesOfType(subClass));
    return new ArrayList<NmxField>(result);
  }


  @Override
  public NmxField getResource(NmxField parentType, int parentIndex, NmxField type, int index)
    throws MultipleValuesException
  {
    List<NmxField> found = findResources(parentType, parentIndex, type, index);
    // None gives null; more than one throws.
    if (found.size() > 1)
      throw new MultipleValuesException(found.size() + " resources of type " + type + " under " + parentType);
    return first(found);
  }


  /**
   * @return the resources of the type and index with a parent of the parent type and index (a
   *   null parent type matches any resource)
   */
  List<NmxField> findResources(NmxField parentType, int parentIndex, NmxField type, int index)
  {
    List<NmxField> result = new ArrayList<NmxField>();
    for (NmxField resource : getResourcesOfType(type, index))
    {
      if (parentType == null)
      {
        result.add(resource);
        continue;
      }
      for (NmxField parent : getParents(resource))
      {
        // One matching parent is enough; the break keeps a resource from being added once per
        // matching parent.
        if (isType(parent, parentType) && (parentIndex < 0 || getIndex(parent) == parentIndex))
        {
          result.add(resource);
          break;
        }
      }
    }
    return result;
  }


  @Override
  public NmxField getParentOfType(NmxField resource, NmxField type, int maxLevels)
    throws MultipleValuesException
  {
    // Marks visited resources so containment cycles end and an ancestor reached by two paths is
    // tested once.
    Set<NmxField> seen = new HashSet<NmxField>();
    seen.add(resource);
    Collection<NmxField> level = Collections.singletonList(resource);
    // Goes up one containment level per pass; a negative maxLevels means no limit, and maxLevels 1
    // tests only direct parents.
    for (int depth = 1; !level.isEmpty() && (maxLevels < 0 || depth <= maxLevels); depth++)
    {
      Set<NmxField> next = new LinkedHashSet<NmxField>();
      for (NmxField child : level)
      {
        for (NmxField parent : getParents(child))
        {
          if (seen.add(parent))
            next.add(parent);
        }
      }
      List<NmxField> matches = new ArrayList<NmxField>();
      for (NmxField parent : next)
      {
        if (isResourceSubClassOf(parent, type))
          matches.add(parent);
      }
      // The nearest level with a match decides; two matches on that level are ambiguous and throw.
      if (matches.size() > 1)
        throw new MultipleValuesException(matches.size() + " ancestors of type " + type + " for " + resource);
      if (matches.size() == 1)
        return matches.get(0);
      level = next;
    }
    return null;
  }


  @Override
  public NmxField getModel(NmxField view)
  {
    return first(getObjectsWithSubjectPredicate(view, PredefinedTokens.NMX_TERMS_MODEL));
  }


  @Override
  public Label getLabel(NmxField resource)
  {
    // A literal label takes precedence over a label reference.
    NmxField label = first(getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_LABEL));
    if (label != null)
      return new Label(label);
    NmxField reference = first(getObjectsWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_LABEL_REFERENCE));
    // The label also carries the referenced resource's rdf:value as its text.
    if (reference != null)
      return new ReferenceLabel(reference, getValue(reference));
    return null;
  }


  /**
   * @return the literal label, else the value of the referenced label resource, else null
   */
  @Override
  public NmxField getLabelField(NmxField resource)
  {
    NmxField label = first(getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_LABEL));
    if (label != null)
      return label;
    NmxField reference = first(getObjectsWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_LABEL_REFERENCE));
    return reference == null ? null : getValue(reference);
  }


  @Override
  public String getLabelString(NmxField resource)
  {
    NmxField label = getLabelField(resource);
    return label == null ? null : label.getString();
  }


  @Override
  public boolean hasLabelRef(NmxField resource)
  {
    return !getCollectionWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_LABEL_REFERENCE).isEmpty();
  }


  /**
   * @return the literal label or the label reference, as stored
   */
  NmxField getRawLabel(NmxField resource)
  {
    NmxField label = first(getObjectsWithSubjectPredicate(resource, RdfSchema.RDF_LABEL));
    if (label != null)
      return label;
    return first(getObjectsWithSubjectPredicate(resource, PredefinedTokens.NMX_TERMS_LABEL_REFERENCE));
  }


  @Override
  public RdfModelReadOnly getDocument(NmxField resource)
  {
    return new LightWeightTriplesBundle(getDocumentAsCollection(resource));
  }


  @Override
  public Collection<Triple> getDocumentAsCollection(NmxField resource)
  {
    // Breadth-first from the resource; each subject is visited once, so shared parts and cycles
    // add their triples only once, root triples first.
    List<Triple> result = new ArrayList<Triple>();
    Set<NmxField> seen = new HashSet<NmxField>();
    seen.add(resource);
    Deque<NmxField> todo = new ArrayDeque<NmxField>();
    todo.add(resource);
    while (!todo.isEmpty())
    {
      for (Triple triple : getCollectionWithSubject(todo.removeFirst()))
      {
        result.add(triple);
        // Only part links are followed; other resource objects such as types or label references
        // add no triples of their own.
        if (isPartPredicate(triple.getPredicateField()) && seen.add(triple.getObjectField()))
          todo.addLast(triple.getObjectField());
      }
    }
    return result;
  }


  @Override
  public NmxField getInstrumentForResource(NmxField resource)
  {
    return instrumentOf(resource);
  }


  @Override
  public InstrumentId getInstrumentIdForResource(NmxField resource)
  {
    NmxField instrument = instrumentOf(resource);
    return instrument instanceof InstrumentId ? (InstrumentId) instrument : null;
  }


  static NmxField instrumentOf(NmxField resource)
  {
    if (resource == null || resource.isLiteral())
      return null;
    // An instrument id is its own instrument.
    if (resource instanceof InstrumentId)
      return resource;
    NmxField[] parts = resource.unprefix();
    // For a prefixed resource, the first element of unprefix is the instrument.
    return parts == null ? null : parts[0];
  }


  @Override
  public int getOrderForPart(NmxField owner, NmxField part) throws SchemaException
  {
    Set<Integer> orders = new LinkedHashSet<Integer>();
    for (Triple triple : getCollectionWithObject(part))
    {
      if (triple.getSubjectField().equals(owner) && isSequencePredicate(triple.getPredicateField()))
        orders.add(triple.getPredicateField().getIndex());
    }
    // A part at two positions under one owner breaks the schema.
    if (orders.size() > 1)
      throw new SchemaException(part + " has the orders " + orders + " in " + owner);
    // -1 when the part is linked only by dc:hasPart or not at all.
    return orders.isEmpty() ? -1 : orders.iterator().next();
  }


  /**
   * @return null: a bundle has no prefix of its own
   */
  @Override
  public NmxField getPrefix()
  {
    return null;
  }


  @Override
  public NmxRdfModel getMetadata(NmxField resource)
  {
    // Metadata is every triple of the subject except rdf:value.
    return new LightWeightTriplesBundle(getCollectionWithSubject(resource).stream()
      .filter(t -> !t.isValueTriple()).toList());
  }


  /**
   * Bundles are equal when they hold the same triples.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof TriplesBundle))
      return false;
    TriplesBundle other = (TriplesBundle) o;
    // Sizes differing settles it at once; otherwise each of the other's triples must be held here.
    if (size() != other.size())
      return false;
    for (Triple triple : other)
    {
      if (!contains(triple))
        return false;
    }
    return true;
  }


  /**
   * @return the sum of the triples' hash codes
   */
  @Override
  public int hashCode()
  {
    int hash = 0;
    // The sum does not depend on iteration order, so bundles holding the same triples hash alike
    // across subclasses, as equals requires; overflow simply wraps.
    for (Triple triple : this)
      hash += triple.hashCode();
    return hash;
  }


  // ---------------------------------------------------------------- helpers

  static NmxField sequencePredicate(int order)
  {
    return NmxFieldFactory.loadResource(RDF_SEQUENCE_PREFIX + order);
  }


  static boolean isSequencePredicate(NmxField predicate)
  {
    // Tested by token class, not by text; getIndex on such a predicate gives the position that
    // getOrderedParts and getOrderForPart use.
    return predicate instanceof RdfSequenceToken;
  }


  /**
   * @return true for dc:hasPart and rdf:_n
   */
  static boolean isPartPredicate(NmxField predicate)
  {
    return isSequencePredicate(predicate) || PredefinedTokens.DC_HAS_PART.equals(predicate);
  }


  /**
   * @return the objects of the part links (dc:hasPart and rdf:_n) among the triples, each once
   */
  private static Set<NmxField> partsIn(Collection<Triple> triples)
  {
    Set<NmxField> parts = new LinkedHashSet<NmxField>();
    for (Triple triple : triples)
    {
      if (isPartPredicate(triple.getPredicateField()))
        parts.add(triple.getObjectField());
    }
    return parts;
  }


  static boolean isLabelPredicate(NmxField predicate)
  {
    return RdfSchema.RDF_LABEL.equals(predicate) || PredefinedTokens.NMX_TERMS_LABEL_REFERENCE.equals(predicate);
  }


  static <T> T first(Collection<T> values)
  {
    // Null for an empty collection; which element comes first follows the collection's own
    // iteration order.
    return values.isEmpty() ? null : values.iterator().next();
  }


  /**
   * @return the number in the field, or -1 when it holds none
   */
  static int toInt(NmxField field)
  {
    if (field == null)
      return -1;
    // Number fields are read directly; other fields are parsed from their trimmed text, so " 7 "
    // gives 7 and "x" gives -1.
    if (field.isNumber())
      return ((NmxNumber) field).intValue();
    try
    {
      return Integer.parseInt(field.getString().trim());
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
}
