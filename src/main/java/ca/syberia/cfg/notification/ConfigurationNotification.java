/*
 * Contract for a queued notification: deliver to all its observers, or to one given listener.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

public interface ConfigurationNotification
{
  void notifyObservers();
  
  void notifyObserver(ConfigEventListener observer);
}
