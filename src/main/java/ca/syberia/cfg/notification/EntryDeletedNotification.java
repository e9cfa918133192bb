/*
 * Notification that calls entryDeleted on each TemplateOwnerObserver, passing the owner, the entry
 * and a read-only RDF model kept with it.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

public class EntryDeletedNotification extends AbstractTemplateOwnerNotification
{
  /**
   * The same model instance is given to every observer.
   */
  private final RdfModelReadOnly m_rdf;

  public EntryDeletedNotification(Iterable<TemplateOwnerObserver> observers, NmxField owner, NmxField entry, RdfModelReadOnly rdf)
  {
    super(observers, owner, entry);
    m_rdf = rdf;
  }

  @Override
  protected void notifyObserver(TemplateOwnerObserver observer, NmxField owner, NmxField entry)
  {
    observer.entryDeleted(owner, entry, m_rdf);
  }

  @Override
  public String toString()
  {
    return "Entry deleted from " + getOwner() + ": " + getEntry();
  }
}
