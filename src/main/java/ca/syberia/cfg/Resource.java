/*
 * Declares the contract shared by configurable leaf values and by owners of other resources.
 * Changes move through the staged calls propose, verify, accept and commit, and clearProposed
 * drops staged changes. addRdf and addViewRdf write the resource's data and view description into
 * a shared ResourceInfo.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;
import ca.syberia.rdf.MetaBundle;

import java.util.List;

public interface Resource {

  /**
   * True marks a resource that holds other resources; owners recurse into such resources instead
   * of treating them as one value.
   */
  public boolean isOwner();      

  public boolean isBasedOnTemplate();

  public boolean hasChildren();

  public NmxField getUri();

  public NmxField getType();

  public int getTypeIndex();

  public Label getLabel();

  public void addRdf(ResourceInfo rdf, NmxField parentResourceUri) throws Exception;
  public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru,
    NmxField defaultParentView);
  public void addCrossProposals(ResourceInfo proposed) throws ValidationException;
  /**
   * Returns whether a changed occurred
   */
  public boolean propose(ResourceInfo proposed, List messages) throws ValidationException;
  public void verify(List messages) throws ValidationException;
  public boolean accept(List messages) throws ValidationException;
  public void internalize(MetaBundle external, MetaBundle internal, 
    NmxField ownerTypeUri, int ownerTypeIndex);
  public void commit(List messages) throws CommitException;
  public void clearProposed();
  /**
   * Could return null (meaning no view)
   */
  public NmxField getViewUri();
}
