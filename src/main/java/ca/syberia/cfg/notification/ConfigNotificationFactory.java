/*
 * Builds the notifications to queue for a resource value change, producing at most one
 * ResourceValueChangedNotification that shares the given observer collection.
 */
package ca.syberia.cfg.notification;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;

public class ConfigNotificationFactory
{
  private ConfigNotificationFactory() {}

  public static Collection<ConfigurationNotification> createResourceValueChangeNotifications(Collection<ResourceValueObserver> observers, NmxField resource, NmxField oldValue, NmxField newValue)
  {
    Collection<ConfigurationNotification> notifications = new ArrayList<ConfigurationNotification>();

    // With no observers, an empty collection is returned and nothing is queued.
    if (!observers.isEmpty())
    {
      notifications.add(new ResourceValueChangedNotification(observers, resource, oldValue, newValue));
    }

    return notifications;
  }

}
