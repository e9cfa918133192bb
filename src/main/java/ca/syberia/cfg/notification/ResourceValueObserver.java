/*
 * Callback that ResourceValueChangedNotification invokes with the resource, its old value and its
 * new value.
 */
package ca.syberia.cfg.notification;

import ca.syberia.field.NmxField;

public interface ResourceValueObserver extends ConfigurationObserver
{

  void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue);
  
}
