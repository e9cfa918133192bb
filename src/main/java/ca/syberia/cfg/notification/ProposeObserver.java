package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

public interface ProposeObserver extends ConfigurationObserver
{

  /**
   * Receives the whole proposal, the resource whose value is proposed, its current value, the
   * proposed value and the response list for this proposal.
   */
  public void valueProposed(RdfModelReadOnly proposal, NmxField resource, NmxField oldValue, NmxField newValue, ConfigResponseList responses);

}
