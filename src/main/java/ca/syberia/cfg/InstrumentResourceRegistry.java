/*
 * Declares the registry of resources for a single instrument. It registers resources and proxied
 * resources, checks membership, looks up resources by URI fragment, and caches itself in a
 * directory for each instrument.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.Resource;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.io.File;

public interface InstrumentResourceRegistry extends ResourceRegistry {

    void registerResource(final Resource resource);
    
    void registerProxiedResources(final ResourceOwnerProxy proxy);

    /**
     * GlobalConfigServiceImpl.getInstrument relies on this to find which instrument owns a
     * resource or a view's model.
     */
    boolean contains(final NmxField uri);

    /**
     * 
     * @param fragment the part of the URI after ...../BRS[0]/
     * @return the resource matching that URI
     */
    NmxField getResourceByUriFragment(final NmxField fragment);
    
    void cache(final File directory, final InstrumentId id);

    void clearCache(File directory, InstrumentId id);

    boolean isProxied(NmxField uri);
    
    void addResource(final NmxField resource);
}
