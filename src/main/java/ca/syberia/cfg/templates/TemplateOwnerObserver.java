package ca.syberia.cfg.templates;

import ca.syberia.cfg.notification.ConfigurationObserver;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * Observes Add and delete of resources that are part of a template.
 */
public interface TemplateOwnerObserver extends ConfigurationObserver {
           
   
   void newEntryToUse(NmxField ownerUri, NmxField entryUri);
   
   void entryAdded(NmxField componentUri, NmxField entryUri);
   
   /**
    * Of these callbacks, only deletion also receives the entry's RDF, alongside its owner and
    * entry URIs.
    */
   public void entryDeleted(NmxField ownerUri, NmxField entryUri,
                RdfModelReadOnly entryRdf);  
}
