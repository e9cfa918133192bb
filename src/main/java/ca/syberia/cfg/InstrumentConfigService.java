package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationObserver;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.notification.SynchronousResourceValueObserver;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;

/**
 * One instrument's configuration. GlobalConfigServiceImpl keys it by getInstrumentId and calls
 * each such service in turn for global queries and changes.
 */
public interface InstrumentConfigService extends ConfigService {

    /**
        Adds a single resource entry.
    
        @param uri URI
    
        @return the token created for this item
        @throws ProposeException if the entry is rejected
     */
    NmxField addEntry(final NmxField uri)
            throws ProposeException;
    
    /**
     * Variant of addEntry that also takes a base hub template and whether names copied into the
     * entry are made unique.
     */
    NmxField addEntry(final NmxField baseHubTemplate,
            final NmxField uri,
            final boolean uniqueNames) 
                    throws ProposeException; 

    ConfigResponseList setEntryReadyToUse(NmxField uri)
            throws ProposeException, AcceptException;

    /**
     * Deletes a single resource, with reports of results returned.
     * 
     * @param uri      The token URI
     *       
     * @throws ProposeException Snmp SET failed or constraint violation
     * @throws AcceptException Writing to the database failed
     *             
     */
    ConfigResponseList deleteEntry(final NmxField uri)
        throws ProposeException, AcceptException;
    
    ConfigResponseList deleteEntry(NmxField uri, boolean shiftIndexes)
            throws ProposeException, AcceptException;

    /**
     * Deletes a single resource.  Enables silent resource delete in an upstream
     * instance.
     * 
     * @param uri      The token URI
     *       
     * @throws ProposeException Snmp SET failed or constraint violation
     * @throws AcceptException Writing to the database failed
     *             
     */
    ConfigResponseList deleteEntryWithoutNotifyingProxies(NmxField uri)
        throws ProposeException, AcceptException;
    
    /**
        Gets the latest LiveValue for a named item/param.

        @param name name of resource item
     */
    NmxField getValueByName(NmxField name);
    
    /**
        Set a value by name.
        The expectation is that this call will return immediately
        and so the setting of the value will be done asynchronously.

        @param name name of resource item
        @param value value to set
     */
    void setValueByName(NmxField name, NmxField value)
            throws ProposeException, AcceptException;

    /**
        Set a value directly.
        The expectation is that this call will return immediately
        and so the setting of the value will be done asynchronously.

        @param uri uri of resource item
        @param value value to set
     */
    void setValue(NmxField uri, NmxField value) throws ProposeException, AcceptException;
    
    void propose(NmxField uri, NmxField proposedValue) throws ProposeException;

    void validate(final NmxField resource, final NmxField value) throws ValidationException;

    void setValidator(NmxField resource, Validator validator);
    
    String getUriBase();
    
    /**
     * Used as the map key in GlobalConfigServiceImpl, so two services returning the same id
     * replace each other there.
     */
    InstrumentId getInstrumentId();
    
    /**
     * A resource listed among this guru's views counts as owned by this instrument in
     * GlobalConfigServiceImpl.getInstrument.
     */
    ViewGuru getViewGuru();
    
    ConfigSaver getSaver();
    
    /**
     * Queried by GlobalConfigServiceImpl to find a resource's instrument, and merged into the
     * global registry with duplicates kept.
     */
    InstrumentResourceRegistry getResourceRegistry();
    
    boolean isOwnerOf(NmxField uri);
    
    boolean isDefaultViewEnabled();

    void addConfigEventListener(ConfigEventListener listener);

    void removeConfigEventListener(ConfigEventListener listener);

    void addSynchronousAcceptObserver(NmxField resource, SynchronousResourceValueObserver observer);

    void addSynchronousAcceptObserverByName(NmxField name, SynchronousResourceValueObserver observer);

    void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer);
    
    void addAsynchronousAcceptObserverByName(NmxField name, ResourceValueObserver observer);

    void addTemplateOwnerObserver(NmxField resource, TemplateOwnerObserver observer,
            boolean backfill);

    void addProposeObserver(NmxField resource, ProposeObserver observer);

    void removeObserver(NmxField resource, ConfigurationObserver observer);
    
    void removeObserverByName(NmxField nameUri,
            ConfigurationObserver observer);
    
    NmxField getResourceByName(NmxField name);

    void addConfigSaver(ConfigValueSaver configSaver);

    void addDefaultValueProvider(DefaultValueProvider provider);
    
    void addRdf(ConfigurationRdfModelReadOnly rdf);
    
    void removeDocument(NmxField document);
    
    /**
     * Called by GlobalConfigServiceImpl.removeConfigService after the map entry is removed and
     * before the view caches are cleared.
     */
    void configServiceRemoved();
    
    ConfigResponseList applyEquivalentChanges(RdfModel model) throws ProposeException, AcceptException;
    
    boolean isLoadedWithCache();
    
    NmxField getRoot();
    
    void addSynchronousConfigEventListener(ConfigEventListener listener);
    
    void removeSynchronousConfigEventListener(ConfigEventListener listener);
}
