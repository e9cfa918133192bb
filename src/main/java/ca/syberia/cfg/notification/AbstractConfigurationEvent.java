/*
 * Base for events sent to ConfigEventListeners: notifyObservers walks the stored iterator and
 * hands each listener to the subclass's notifyObserver, so a subclass only chooses which callback
 * to invoke.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.util.Log;

import java.util.Iterator;

public abstract class AbstractConfigurationEvent implements ConfigurationNotification
{
  /**
   * The iterator is used up by one pass, so a second call to notifyObservers reaches no listeners.
   */
  private final Iterator<ConfigEventListener> m_listeners;

  protected AbstractConfigurationEvent(Iterator<ConfigEventListener> observers)
  {
    m_listeners = observers;
  }

  public final void notifyObservers()
  {
    for (Iterator<ConfigEventListener> it = m_listeners; it.hasNext();)
    {
      ConfigEventListener listener = it.next();
      // A listener that throws is logged and skipped, so the listeners after it are still
      // notified.
      try
      {
        notifyObserver(listener);
      }
      catch (Exception e)
      {
        Log.error(this, 444, "Exception when notifying config event listener: " + listener, e);
      }
    }
  }
}
