package ca.syberia.cfg.templates;

import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * Helper for templated resources: registers observers and sets the entry RDF.
 */
public interface TemplatedResourceHelper
{
    /**
     * unregisterObserver takes the same instance that was passed to registerObserver.
     */
    void registerObserver(ResourceValueObserver observer);
    void unregisterObserver(ResourceValueObserver observer);
    
    void setEntryRdf(RdfModelReadOnly entryRdf);
}
