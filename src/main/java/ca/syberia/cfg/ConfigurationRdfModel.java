/*
 * Extends the read-only configuration model with write operations for resource metadata: datatype,
 * units, permissions, view kinds, validators, sort order, bounds, entry counts, templates and part
 * ordering. Because it also extends NmxRdfModel, an implementation must satisfy both the read-only
 * configuration queries and the general model contract.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.schema.Label;

public interface ConfigurationRdfModel extends ConfigurationRdfModelReadOnly, NmxRdfModel
{
  /**
   * The return type is the writable interface, so the result of copy() can be changed further
   * without a cast.
   */
  public ConfigurationRdfModel copy();
  
  
  public void setDataType(NmxField resourceUri, NmxField datatype);
  
  
  public void setUnits(NmxField resourceUri, NmxField units);
  
  
  public void addPermission(NmxField resourceUri, NmxField permissionUri);
  
  
  public void setViewComposite(NmxField resourceUri);
  
  
  public void setViewItem(NmxField resourceUri);  
  
  
  public void setViewCompositeTable(NmxField resourceUri);
  
  
  public void setViewCompositeTemplateOwner(NmxField resourceUri);
  
  
  public void setViewValidValues(NmxField resourceUri);

  
  public void setValidatorView(NmxField resourceUri, NmxField validatorView);
  
  
  public void setSortOrder(NmxField resourceUri, NmxField sortOrderUri);
  
  
  /**
   * Places a view, with its model, in a composite view at the given index.
   */
  public void addViewToComposite(NmxField composite, NmxField childView, NmxField model, int index);
    
  
  /**
   * This setter returns an NmxField to the caller, unlike most setters here, which return void.
   */
  public NmxField setLabel(NmxField resourceUri, Label label);
  
  
  public void setMinValue(NmxField resourceUri, NmxField value);
  

  public void setMaxValue(NmxField resourceUri, NmxField value);
  
  
  public void setComment(NmxField resourceUri, NmxField value);
  
  
  /**
   * There are two overloads: one takes a Java boolean and the other takes the value as an NmxField
   * token.
   */
  public void setModifiable(NmxField resourceUri, boolean value);
  
  
  public void setModifiable(NmxField resourceUri, NmxField value);
  
  
  public NmxField setValidator(NmxField resourceUri, NmxField validator);
  
  
  /**
   * The bounded int form pairs with setMaxEntriesInfinite() below, which sets no numeric limit.
   */
  public void setMaxEntries(NmxField resourceUri, int max);

  
  public void setMaxEntriesInfinite(NmxField resourceUri);

    
  public void setMinEntries(NmxField resourceUri, int minItems);
  
  
  public void setValidValuesListForResource(NmxField resourceUri, NmxField viewUri);
  
  
  public void addTemplate(NmxField resourceUri, NmxField templateUri);
  
  
  public void createGroup(NmxField resourceUri);
  
  
  public void setModelForView(NmxField viewUri, NmxField modelUri);
  
  
  /**
   * The index fixes where the entry sits among its owner's parts, and the read side reports it
   * through getOrderForPart().
   */
  public void addOrderedPart(NmxField ownerUri, NmxField entryUri, int index);
  
  
  public void setValueAlwaysLiteral(NmxField resourceUri, boolean isLiteral);
}
