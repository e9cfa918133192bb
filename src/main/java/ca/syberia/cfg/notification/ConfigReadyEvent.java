/*
 * Event that calls configReadyEvent on each listener; toString is the text ConfigurationNotifier
 * puts in its debug log.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

import java.util.Iterator;

public class ConfigReadyEvent extends AbstractConfigurationEvent
{
  public ConfigReadyEvent(Iterator<ConfigEventListener> observers)
  {
    super(observers);
  }

  @Override
  public void notifyObserver(ConfigEventListener observer)
  {
    observer.configReadyEvent();
  }

  @Override
  public String toString()
  {
    return "Configuration Ready";
  }
}
