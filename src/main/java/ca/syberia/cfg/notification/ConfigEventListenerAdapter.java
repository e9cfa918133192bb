/*
 * Every ConfigEventListener callback declared here does nothing, so a subclass overrides only the
 * events it cares about and ignores the rest.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.InstrumentConfigService;

public class ConfigEventListenerAdapter implements ConfigEventListener
{
  public void configApplyEvent()
  {
  }

  public void configCommitEvent()
  {
  }

  public void configReadyEvent()
  {
  }

  public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
  {
  }

  public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
  {
  }
}
