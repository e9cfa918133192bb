package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;
import java.util.List;

/**
 * Queries over the configuration schema: types and type indexes, containment (dc:hasPart and the
 * ordered rdf:_n parts), views, labels and documents. Collections are never null; single values
 * are null when absent.
 */
public interface NmxRdfModelReadOnly extends RdfModelReadOnly
{
  /**
   * @return the rdf:type of the resource, or null
   */
  NmxField getType(NmxField resource);


  /**
   * @return the type index of the resource, or -1 when it has none
   */
  int getIndex(NmxField resource);


  /**
   * @return true when the resource has exactly this rdf:type
   */
  boolean isType(NmxField resource, NmxField type);


  /**
   * @return true when type is a subclass of parentType, directly or through other classes, in
   *   this model or in the installed schema
   */
  boolean isSubClassOf(NmxField type, NmxField parentType);


  /**
   * @return true when the type of the resource is the given type or one of its subclasses
   */
  boolean isResourceSubClassOf(NmxField resource, NmxField type);


  /**
   * @return the direct parts of the parent, in no particular order
   */
  Collection<NmxField> getParts(NmxField parent);


  /**
   * @return the direct parts: the ordered ones by position, then the others
   */
  List<NmxField> getOrderedParts(NmxField parent);


  boolean hasParts(NmxField parent);


  /**
   * @return all transitive parts of the resource, without the resource itself
   */
  Collection<NmxField> getDeepParts(NmxField resource);


  Collection<NmxField> getDeepPartsOfTypeOrSubclass(NmxField resource, NmxField type);


  /**
   * @return the only direct part of the given type, or null
   * @throws MultipleValuesException when there are several
   */
  NmxField getPartOfType(NmxField parent, NmxField type) throws MultipleValuesException;


  Collection<NmxField> getPartsOfType(NmxField parent, NmxField type);


  /**
   * @param index the type index of the parts; negative for any
   */
  Collection<NmxField> getPartsOfType(NmxField parent, NmxField type, int index);


  Collection<NmxField> getPartsOfTypeOrSubclass(NmxField parent, NmxField type);


  /**
   * @return the resources having the part
   */
  Collection<NmxField> getParents(NmxField part);


  /**
   * @return the only parent of the part, or null when it has none or several
   */
  NmxField getParent(NmxField part);


  Collection<NmxField> getResourcesOfType(NmxField type);


  /**
   * @param index the type index; negative for any
   */
  Collection<NmxField> getResourcesOfType(NmxField type, int index);


  Collection<NmxField> getResourcesOfTypeOrSubclass(NmxField type);


  /**
   * Finds the resource of the given type and type index whose parent has the parent type and
   * parent index. Negative indexes match any.
   *
   * @return the resource, or null
   * @throws MultipleValuesException when several match
   */
  NmxField getResource(NmxField parentType, int parentIndex, NmxField type, int index)
    throws MultipleValuesException;


  /**
   * Walks up the parents of the resource to the nearest one of the given type or a subclass.
   *
   * @param maxLevels how many levels up to look; negative for no limit
   * @return the ancestor, or null
   * @throws MultipleValuesException when several ancestors match at the same level
   */
  NmxField getParentOfType(NmxField resource, NmxField type, int maxLevels)
    throws MultipleValuesException;


  /**
   * @return the model resource a view presents, or null
   */
  NmxField getModel(NmxField view);


  /**
   * @return the label of the resource (text or reference), or null
   */
  Label getLabel(NmxField resource);


  /**
   * @return the rdfs:label of the resource, or the referenced label resource; null when none
   */
  NmxField getLabelField(NmxField resource);


  /**
   * @return the label text (a reference label gives the value of the referenced resource), or null
   */
  String getLabelString(NmxField resource);


  boolean hasLabelRef(NmxField resource);


  /**
   * @return a detached model of the resource's document (see getDocumentAsCollection)
   */
  RdfModelReadOnly getDocument(NmxField resource);


  /**
   * @return a copy of the triples whose subject is the resource or one of its deep parts; empty
   *   for an unknown resource
   */
  Collection<Triple> getDocumentAsCollection(NmxField resource);


  /**
   * @return the instrument prefix of the resource (an InstrumentId), or null when it has none
   */
  NmxField getInstrumentForResource(NmxField resource);


  /**
   * @return the instrument of the resource, or null
   */
  InstrumentId getInstrumentIdForResource(NmxField resource);


  /**
   * @return the 1-based position of the part among the owner's ordered parts, or -1 when it has
   *   none
   * @throws SchemaException when the part holds several positions
   */
  int getOrderForPart(NmxField owner, NmxField part) throws SchemaException;


  /**
   * @return the instrument prefix of this model, or null
   */
  NmxField getPrefix();


  /**
   * @return a new model holding the metadata (every triple but rdf:value) of the resource's
   *   document
   */
  NmxRdfModel getMetadata(NmxField resource);
}
