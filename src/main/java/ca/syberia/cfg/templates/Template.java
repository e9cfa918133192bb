package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A template holds a list of entries, each built on a common model.
 * Each template has a {@link #getBaseUri() base} that indicates where the
 * entries are stored.
 */
public interface Template
{
    /**
     * Gets the type of resource within each template entry.
     * Any resource with this type inside the template is deemed
     * the base resource.
     * 
     */
    public NmxField getBaseType();

    /**
     * Gets the index of the instance of {@link #getBaseType}
     * in the template.
     */
    public int getBaseTypeIndex();
       

    /**
     * Gets the URI of the currently configured entry.
     */
    public NmxField getBaseUri();
    
    /**
     * Gets the URI of the model representing the entry of the specified index.
     */
    public NmxField getEntryUri(int entry);
    
    /**
     * Gets the view mapping associated with the specified entry resource.
     */
    public AbstractTemplate.ViewMapping getViewMappingForResource(
            ConfigurationRdfModelReadOnly rdf, NmxField entryResource, int key);

    /**
     * Gets all resources of the base, and not the entry.
     */
    public Collection<NmxField> getPartsOfBase(ConfigurationRdfModelReadOnly rdf);
    
    /**
     * Unlike getPartsOfBase, the resource whose parts are wanted is passed in explicitly.
     */
    public Collection<NmxField> getPartsOfResource(ConfigurationRdfModelReadOnly rdf, NmxField resource);
}
