/*
 * Notification that calls newEntryToUse(owner, entry) on each TemplateOwnerObserver; toString
 * names the owner and the entry for the debug log.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxField;

public class NewEntryToUseNotification extends AbstractTemplateOwnerNotification
{
  public NewEntryToUseNotification(Iterable<TemplateOwnerObserver> observers, NmxField owner, NmxField entry)
  {
    super(observers, owner, entry);
  }

  @Override
  protected void notifyObserver(TemplateOwnerObserver observer, NmxField owner, NmxField entry)
  {
    observer.newEntryToUse(owner, entry);
  }

  @Override
  public String toString()
  {
    return "Entry ready to use from " + getOwner() + ": " + getEntry();
  }
}
