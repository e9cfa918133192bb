/*
 * Carries one resource change, the resource with its old and new value, to each
 * ResourceValueObserver; the observer collection is held as given, and the loop can run more than
 * once because it is an Iterable.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

public class ResourceValueChangedNotification implements ConfigurationNotification
{
  private final Iterable<ResourceValueObserver> m_observers;
  private final NmxField m_resource;
  private final NmxField m_oldValue;
  private final NmxField m_newValue;

  public ResourceValueChangedNotification(Iterable<ResourceValueObserver> observers, NmxField resource, NmxField oldValue, NmxField newValue)
  {
    m_observers = observers;
    m_resource = resource;
    m_oldValue = oldValue;
    m_newValue = newValue;
  }

  public void notifyObservers()
  {
    for (ResourceValueObserver observer : m_observers)
    {
      notifyObserver(observer);
    }
  }

  public void notifyObserver(ConfigEventListener observer)
  {
    // The listener passed in must also implement ResourceValueObserver, or the cast throws before
    // the try block.
    notifyObserver((ResourceValueObserver) observer);
  }

  private void notifyObserver(ResourceValueObserver observer)
  {
    // A throwing observer is logged, and the loop moves on to the next observer.
    try
    {
      observer.resourceValueChanged(m_resource, m_oldValue, m_newValue);
    }
    catch (Exception e)
    {
      Log.error(this, 444, "Exception when notifying observer: " + observer, e);
    }
  }


  @Override
  public String toString()
  {
    return "Resource " + m_resource + " value changed from " + m_oldValue + " to " + m_newValue;
  }
}
