package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationObserver;

/** 
 * Interface for observers of how the configuration changes.
 * <p>
 * Additionally, the {@link #configReadyEvent()}, {@link #configApplyEvent()},
 * {@link #configCommitEvent()} gives more specific information.</p>
 * <p>
 * {@link #preprocessInternalizedApply(InstrumentConfigService, ConfigurationRdfModel)} and
 * {@link #postprocessInternalizedApply(InstrumentConfigService, ConfigurationRdfModel)} are called if 
 * internalization (overlapping resources are overwritten) is used to apply
 * resources into a service.</p>
 */
public interface ConfigEventListener extends ConfigurationObserver {

    /**
     * A call back method, to notify all services have finished loading their
     * model.
     */
    void configReadyEvent();

    /**
     * A call back method, to notify a set of changes has been applied.
     */
    void configApplyEvent();

    /**
     * A call back method, to notify changes have been committed.
     */
    void configCommitEvent();


    /**
     * Called at the start of an Apply Equivalent Changes
     * to an Instrument
     *
     * @param instrument Instrument Configuration Service the changes are applied to
     * @param model The internalized source model of triples
     */
    void preprocessInternalizedApply(InstrumentConfigService instrument, 
            ConfigurationRdfModel model);
    
    /**
     * Called at the end of an Apply Equivalent Changes
     * to an Instrument
     *
     * @param instrument Instrument Configuration Service the changes are applied to
     * @param model The internalized source model of triples
     */
    void postprocessInternalizedApply(InstrumentConfigService instrument, 
            ConfigurationRdfModel model);
    
}
