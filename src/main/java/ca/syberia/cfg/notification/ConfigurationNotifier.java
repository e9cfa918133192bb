/*
 * Consumer named "ConfigNotifier": callers append notifications to its ConfigNotifierQueue, and
 * the consumer base later hands each one to process, which calls notifyObservers.
 */
package ca.syberia.cfg.notification;

import ca.syberia.util.Log;
import ca.syberia.util.consumer.CountBufferedConsumer;

import java.util.Collection;

public class ConfigurationNotifier extends CountBufferedConsumer<ConfigurationNotification>
{
  public ConfigurationNotifier()
  {
    super("ConfigNotifier", new ConfigNotifierQueue());
  }

  public boolean addNotifications(Collection<ConfigurationNotification> notifications)
  {
    for (ConfigurationNotification configurationNotification : notifications)
    {
      // The first failed append stops the loop and returns false; notifications appended before it
      // stay queued, and the rest are not added.
      if (!addNotification(configurationNotification))
        return false;
    }
    return true;
  }

  public boolean addNotification(ConfigurationNotification notification)
  {
    return append(notification);
  }

  protected void process(ConfigurationNotification notification)
  {
    if (Log.isDebug())
      Log.debug(this, 1, "Notifying observers of " + notification);
    try
    {
      // Catching here keeps an exception from one notification from escaping process.
      notification.notifyObservers();
    }
    catch (Exception e)
    {
      Log.error(this, 444, "Exception when processing notification: " + notification, e);
    }
  }
}
