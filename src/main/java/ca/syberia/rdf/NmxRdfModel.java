package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A mutable model with the configuration schema's setters.
 */
public interface NmxRdfModel extends NmxRdfModelReadOnly, RdfModel, TriplesObserver
{
  /**
   * Shared empty model: it stays empty, ignores observers and removals, and refuses additions.
   * (An instance of its own, equal to {@link TriplesBundle#EMPTY_BUNDLE}: sharing one instance
   * would depend on the order the two types are initialised.)
   */
  NmxRdfModel EMPTY_MODEL = new EmptyTriplesBundle();


  @Override
  NmxRdfModel copy();


  /**
   * Adds a dc:hasPart link.
   */
  void addPart(NmxField parent, NmxField part);


  void addPart(NmxField parent, NmxField part, Triple.ObjectType objectType);


  /**
   * Adds the part at a 1-based position, with an rdf:_n link.
   *
   * @throws SchemaException when the position is taken by another part
   */
  void addOrderedPart(NmxField parent, NmxField part, int order) throws SchemaException;


  /**
   * Removes the part's links (plain and ordered) from the parent.
   *
   * @return false when the part was not found
   * @throws SchemaException never thrown by the library models; allowed for others
   */
  boolean removePart(NmxField parent, NmxField part) throws SchemaException;


  /**
   * Removes the resource's document and the triples whose object is the resource.
   *
   * @return the removed triples
   */
  Collection<Triple> removeDocument(NmxField resource);


  /**
   * Sets a literal rdfs:label.
   *
   * @return the previous label, or null
   */
  NmxField setLabel(NmxField resource, String label);


  NmxField setLabel(NmxField resource, NmxField label);


  /**
   * @param isReference true to link to a label resource instead of a literal label
   * @return the previous label (text or reference), or null
   */
  NmxField setLabel(NmxField resource, NmxField label, boolean isReference);


  void setSubClassOf(NmxField type, NmxField parentType);


  /**
   * Replaces any type of the resource.
   *
   * @return the previous type, or null
   */
  NmxField setType(NmxField resource, NmxField type);


  /**
   * Sets the type index; a negative index removes it.
   *
   * @return the previous index, or null
   */
  NmxField setTypeIndex(NmxField resource, int typeIndex);
}
