/*
 * Queue type for pending ConfigurationNotifications, handed to the consumer base of
 * ConfigurationNotifier.
 */
package ca.syberia.cfg.notification;

import ca.syberia.util.QueueImpl;

class ConfigNotifierQueue extends QueueImpl<ConfigurationNotification>
{
}
