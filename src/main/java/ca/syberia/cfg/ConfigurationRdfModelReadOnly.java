package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The read-only query side of the configuration model. Lookups that find nothing return null, as
 * the getValue() and getValueTriple() comments state.
 */
public interface ConfigurationRdfModelReadOnly extends NmxRdfModelReadOnly
{
  /**
   * All the triples containing runtime data about instrument
   * resources.
   */
  public RdfModel getDataTriples();
  
  
  /**
   * All the triples containing meta data about instrument
   * resources.
   */
  public RdfModel getMetadataTriples();
  
  
  /**
   * Find the only value for a uri. If there is no triple for
   * the give uri, it will return NULL. 
   */
  public NmxField getValue(NmxField resourceUri);
  
  
  /**
   * What is the triple relationship for this resource's value?
   * If it does not exist, it will return NULL.
   */
  public Triple getValueTriple(NmxField resourceUri);
  
  
  /**
   * Find a singly-owned (top-level) resource of the given type.
   */
  public NmxField getResource(NmxField typeUri);
  
  
  /**
   * Find the index'th of the given resource type.
   * 
   * @param index Pull resource from this index.
   */
  public Collection<NmxField> getResources(NmxField typeUri, int index);
  
  
  /**
   * Find the ownerIndex'th ownerUri that has the index'th resource of the given type.
   */
  public NmxField getResource(NmxField ownerUri, int ownerIndex, NmxField typeUri, int index);
  
  
  /**
   * Find the ownerIndex'th ownerUri that has the index'th resources of the given type.
   */
  public Collection<NmxField> getResources(NmxField ownerUri, int ownerIndex, NmxField typeUri, int index);
  
  
  /**
   * Fetch the resource dataset including both metadata and data fields. 
   */
  public RdfModel getResourceData(NmxField resourceUri);
  
  
  /**
   * Fetch the resource label.
   */
  public String getConfigLabel(NmxField resourceUri);
  
  
  /**
   * Fetch the units for this resource.
   */
  public NmxField getUnits(NmxField resourceUri);
  
  
  /**
   * Fetch the resource that owns/uses this resource.
   */
  public NmxField getOwnerOfResource(NmxField childResourceUri);
  
  
  /**
   * Fetch the list of permissions (as URIs) that can be used
   * with with the resource. 
   */
  public Collection<NmxField> getPermissions(NmxField resourceUri);
  
  
  /**
   * Total digit count for numeric values. It pairs with getFractionDigits().
   */
  public int getTotalDigits(NmxField resourceUri);
  
  
  /**
   * Get the number of fraction digits for the floating points.
   */
  public int getFractionDigits(NmxField resourceUri);
  
  
  /**
   * Get the datatype defined for this resource.
   */
  public NmxField getDataType(NmxField resourceUri);
  
  
  /**
   * Reads the view type set by setValidatorView().
   */
  public NmxField getValidatorView(NmxField resourceUri);
  
  
  /**
   * Returns one of the SORTORDER_* fields from ConfigSchema, as set by setSortOrder().
   */
  public NmxField getSortOrder(NmxField resourceUri);
  
  
  /**
   * Every resource URI in the model, both data and metadata.
   */
  public Collection<NmxField> getAllResourceUris();
  
  
  /**
   * The limits stored by setMinValue() and setMaxValue(). getValidRange() gives the range as
   * floats.
   */
  public NmxField getMinimumValue(NmxField resourceUri);
  
  
  public NmxField getMaximumValue(NmxField resourceUri);
  
  
  /**
   * Reads what setComment() stored.
   */
  public NmxField getCommentField(NmxField resourceUri);
  
  
  /**
   * Reads the flag set by setModifiable().
   */
  public boolean isModifiable(NmxField resourceUri);
  
  
  /**
   * A plain yes/no check, with no exception when a resource has several validators.
   */
  public boolean hasValidator(NmxField resourceUri);
  
  
  /**
   * Returns the validator's type rather than the validator itself.
   */
  public NmxField getValidatorType(NmxField resourceUri);
  
  
  /**
   * Unlike the calls above, this one declares MultipleValuesException, so callers must handle that
   * case.
   */
  public NmxField getValidator(NmxField resourceUri) throws MultipleValuesException;
  
  
  /**
   * The range of values that are valid for the resource.
   */
  public float[] getValidRange(NmxField resourceUri);
  
  
  /**
   * Find the list of valid values for the resource.
   */
  public List<NmxField> getValidValuesForResource(NmxField resourceUri) throws SchemaException;
  
  
  /**
   * Find the list of valid values via a valid-values resource or view.
   * 
   * @return List of all valid values for given resource.  
   */
  public List<NmxField> getValidValues(NmxField validStringOrView);
  
  
  /**
   * Get valid values for a part from its part owner
   * @return List of all valid values for given resource uri.  
   */
  public List<NmxField> getValidValuesFromPartOwners(NmxField resourceUri);
  
  
  /**
   * Gives a count, where getValidValuesForResource() gives the list.
   */
  public int getMaxValidValuesForResource(NmxField resourceUri);
  
  
  /**
   * Return the number of max entries.
   */
  public int getNumMaxEntries(NmxField containerUri);
  
  
  /**
   * Check if allowed to remove an entry.
   */
  public boolean canRemoveEntry(NmxField containerUri);
  
  
  /**
   * The raw field form of the limit. getNumMaxEntries() gives it as an int.
   */
  public NmxField getMaxEntries(NmxField containerUri);
  
  
  /**
   * The raw field form. getNumMinEntries() gives the int.
   */
  public NmxField getMinEntries(NmxField containerUri);
  
  
  public int getNumMinEntries(NmxField containerUri);
  
  
  /**
   * Compare getOwnerOfResource() and getParts(), which follow the containment graph.
   */
  public NmxField getParent(NmxField childUri);
  
  
  /**
   * Reflects the generalized containment
   * graph for the instrument configuration. See getOwnerOfResource()
   * for an inverse to this.
   */
  public Collection<NmxField> getParts(NmxField parentUri);
  
  
  /**
   * Check this before getTemplate().
   */
  public boolean hasTemplate(NmxField resourceUri);
  
  
  /**
   * Find the templating node that is the template for the
   * given resource.
   */
  public NmxField getTemplate(NmxField resourceUri);
  
  
  /**
   * Returns the owner of the template behind a templated resource.
   */
  public NmxField getTemplateOwner(NmxField templatedUri);
  
  
  /**
   * What entry is this resource an entry of?
   */
  public NmxField getTemplatedEntryOwner(NmxField childUri);
  
  
  /**
   * Return the URI of each entry in the viewUri, in the same arrangement
   * as the logical tabular layout of the table.
   */
  public List<NmxField> getViewRows(NmxField viewUri);
  
  
  /**
   * Can the list of valid values for the resource change?
   */
  public boolean canChangeValidValues(NmxField resourceUri);
  
  
  /**
   * Is this resource a choice (i.e. it has been defined as
   * a view of valid/possible values for some resource)?
   */
  public NmxField getChoiceResource(NmxField resourceUri);
  
  
  /**
   * True for any view. The isView* calls below narrow it to composite, table, item or template
   * owner.
   */
  public boolean isView(NmxField entryUri);
  
  
  /**
   * Is the given entryUri a group for other views?
   */
  public boolean isViewComposite(NmxField entryUri);
  
  
  /**
   * Is the given viewUri a group holding other views and declaring
   * the left hand side to be template owners?
   */
  public boolean isViewTemplateOwner(NmxField viewUri);
  
  
  /**
   * Is the given viewUri a table view?
   */
  public boolean isViewTable(NmxField viewUri);
  
  
  /**
   * Is the given entryUri an item for a view/table?
   */
  public boolean isViewItem(NmxField entryUri);
  
  
  /**
   * Checks whether the resource has the given type URI.
   */
  public boolean isType(NmxField resourceUri, NmxField typeUri);
  
  
  /**
   * List the composite views related to the given view. 
   */
  public List<NmxField> getViewComposites(NmxField parentOrChildcompositeViewUri);
  
  
  /**
   * Like getViewComposites(), but lists the item views.
   */
  public List<NmxField> getViewItems(NmxField parentOrChildcompositeViewUri);
  
  
  /**
   * Returns the view that a part belongs to.
   */
  public NmxField getParentView(NmxField partUri);
  
  
  /**
   * Reads the index stored by addOrderedPart().
   */
  public int getOrderForPart(NmxField ownerUri, NmxField partUri);
  
  
  /**
   * Find record for all orders that each part has relative to the owner.
   */
  public Set<Integer> getOrdersForParts(NmxField ownerUri, Collection<NmxField> partUris);
  
  
  /**
   * An order that none of the owner's parts uses yet, for the next addOrderedPart().
   */
  public int getNextAvailableOrder(NmxField ownerUri);
  
  
  /**
   * Find the model resource whose data the given view presents.
   */
  public NmxField getModelForView(NmxField viewUri);
  
  
  /**
   * Find the views that present the given model resource.
   */
  public Collection<NmxField> getViewsForModel(NmxField viewOrModelUri);
  
  
  /**
   * Find out if more entries can be added to the resource.
   */
  public boolean canAddEntries(NmxField resourceUri);
  
  
  /**
   * Check the current configuration-metadata set for updates.
   *
   * @param lastUpdateSequenceMark The change mark to compare against.
   *
   * @return true if there have been any metadata updates since the given mark.
   */
  public boolean isMetadataChanged(long lastUpdateSequenceMark);
  
  
  /**
   * Keep this mark and pass it to isMetadataChanged() later to detect metadata changes.
   */
  public long getLastMetadataChangeMark();
  
  
  /**
   * Triples contained solely in the data subset.
   */
  public Collection<Triple> getDataAsCollection();
  
  
  /**
   * Triples contained solely in the metadata subset.
   */
  public Collection<Triple> getMetadataAsCollection();
  
  
  /**
   * Is the resource value a literal rather than the identifier
   * of another resource?
   */
  public boolean isValueLiteral(NmxField resourceUri);
  
  
  /**
   * Some entries can use other entries' labels and formatters. 
   * Find the other entries using this one.
   */
  public Collection<NmxField> getLabelReferrers(NmxField resourceUri);
  
  
  /**
   * Get the view resource that is parent of this entry URI.
   */
  public NmxField getViewParent(NmxField entryUri);
}
