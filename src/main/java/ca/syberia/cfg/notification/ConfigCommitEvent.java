/*
 * Event that calls configCommitEvent on each listener; toString is the text ConfigurationNotifier
 * puts in its debug log.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

import java.util.Iterator;

public class ConfigCommitEvent extends AbstractConfigurationEvent
{
  public ConfigCommitEvent(Iterator<ConfigEventListener> observers)
  {
    super(observers);
  }

  @Override
  public void notifyObserver(ConfigEventListener observer)
  {
    observer.configCommitEvent();
  }

  @Override
  public String toString()
  {
    return "Configuration Committed";
  }
}
