package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

public interface ProposeObserver extends ConfigurationObserver
{

  /**
   * Receives the model, owner, resource, proposed value and the response list for this proposal.
   */
  public void valueProposed(RdfModelReadOnly rdf, NmxField owner, NmxField resource, NmxField newValue, ConfigResponseList responses);

}
