/*
 * Base for notifications about an entry of a template owner: notifyObservers passes the owner and
 * entry to each observer through the subclass's three-argument notifyObserver, logging any
 * exception per observer.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

public abstract class AbstractTemplateOwnerNotification implements ConfigurationNotification
{
  private final Iterable<TemplateOwnerObserver> m_observers;
  private final NmxField m_owner;
  private final NmxField m_entry;

  public AbstractTemplateOwnerNotification(Iterable<TemplateOwnerObserver> observers, NmxField owner, NmxField entry)
  {
    m_observers = observers;
    m_owner = owner;
    m_entry = entry;
  }

  public NmxField getEntry()
  {
    return m_entry;
  }

  public NmxField getOwner()
  {
    return m_owner;
  }

  /**
   * An Iterable, not an Iterator, so the same notification can be sent more than once.
   */
  public final void notifyObservers()
  {
    for(TemplateOwnerObserver observer : m_observers)
      notifyObserver(observer);
  }

  public void notifyObserver(ConfigEventListener observer)
  {
    // Callers must pass a TemplateOwnerObserver; any other listener fails with ClassCastException
    // before the try block.
    notifyObserver((TemplateOwnerObserver) observer);
  }

  private void notifyObserver(TemplateOwnerObserver observer)
  {
    // Exceptions are logged here so that a failing observer does not stop the loop in
    // notifyObservers.
    try
    {
      notifyObserver(observer, m_owner, m_entry);
    }
    catch (Exception e)
    {
      Log.error(this, 444, "Exception when notifying observer: " + observer, e);
    }
  }

  protected abstract void notifyObserver(TemplateOwnerObserver observer, NmxField owner, NmxField entry);
}
