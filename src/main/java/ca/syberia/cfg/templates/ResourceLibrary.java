package ca.syberia.cfg.templates;

import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.field.NmxField;

/**
 * Resources with this interface are libraries of entries saved for later use.
 */
public interface ResourceLibrary extends ResourceOwner
{
    /**
     * Gets the NmxField URI of the table that contains all entries saved
     * for this component.
     */
    NmxField getTemplateOwnerUri();
    
    /**
     * Gets the service in which the library component is contained.
     */
    InstrumentConfigService getConfigService();
}
