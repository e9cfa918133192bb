/*
 * Event that calls configApplyEvent on each listener; toString is the text ConfigurationNotifier
 * puts in its debug log.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

import java.util.Iterator;

public class ConfigApplyEvent extends AbstractConfigurationEvent
{
  public ConfigApplyEvent(Iterator<ConfigEventListener> observers)
  {
    super(observers);
  }

  @Override
  public void notifyObserver(ConfigEventListener observer)
  {
    observer.configApplyEvent();
  }

  @Override
  public String toString()
  {
    return "Configuration Applied";
  }
}
