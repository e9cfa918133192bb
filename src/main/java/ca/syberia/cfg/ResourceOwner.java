package ca.syberia.cfg;

import ca.syberia.cfg.templates.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;

import java.util.Collection;

/**
 * A Resource that holds other resources, some of which may be owners themselves.
 */
public interface ResourceOwner extends Resource {

	public MetaBundle getData();
	
	/**
	 * Includes the data of nested owners, recursively.
	 */
	public MetaBundle getDataForAll();
        
    public MetaBundle getMetadata();
    
	public void initApplyTransaction();
	
    public void addCrossProposals(ResourceInfo proposed) throws ValidationException;
    
    /**
     * In ResourceOwnerLocal this is the live set, not a copy.
     */
    public Collection getResourceUris();
    
    /**
     ** Boolean indicates that the templates have been properly populated and
     ** templatedGroup can use the template
     **/
    public boolean hasTemplate(); 
    
    public TemplatedEntry addTemplatedEntry(NmxField uri) throws UnsupportedOperationException;
    
    /**
     * Delete a templated group entry
     */
    public ConfigResponse deleteTemplatedEntry(NmxField entryUri) 
            throws UnsupportedOperationException;
}
