package ca.syberia.cfg;

import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Service;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;

/**
 * This is the configuration service used by the system to start
 * and stop services and perform other service-related access
 * regarding configuration changes.
 * 
 * ConfigServices are split into two groups: a single
 * GlobalConfigService which manages the set of local-acting InstrumentConfigService
 * instances.
 * 
 * You can get the GlobalConfigService instance using the ConfigServiceFinder
 * utility class, once the system is started. You can get specific
 * InstrumentConfigService instances via ConfigServiceFinder or from 
 * the GlobalConfigService.
 *
 */


public interface ConfigService extends Service, RdfGetter
{
  /**
   * Looks up the current value of a single resource.
   */
  public NmxField getValue(NmxField resource);
  
  
  /**
   * Apply a configuration update to the system without committing
   * it permanently. 
   * 
   * To apply the configuration and persist it, call apply() followed
   * by commit().
   * 
   * @param rdf All configuration data to propose the configuration
   *        for. The data supplied should
   *        include the appropriate context ranging from the one single
   *        value of interest to all instrument data, as needed.  
   * 
   * @return list of all the instrument responses to the proposed change.
   * 
   * @throws ProposeException
   * @throws AcceptException
   */
  public ConfigResponseList apply(RdfModelReadOnly rdf) throws ProposeException, AcceptException;


  /**
   * Checks a change without applying it. apply() declares both the exception thrown here and the
   * one thrown by accept().
   */
  public ConfigResponseList propose(RdfModelReadOnly rdf) throws ProposeException;
  
  
  /**
   * Takes no model, so it acts on what was last proposed.
   */
  public ConfigResponseList accept() throws AcceptException;


  /**
   * Persists the applied configuration. After apply() alone, the change is held only in memory.
   */
  public ConfigResponseList commit() throws CommitException;
  
  
  public void init(ProgressMonitor monitor);
  
  
  public ConfigurationRdfModelReadOnly getRdf();
  
  
  /**
   * Same as getRdf(), but reports progress to the given monitor.
   */
  public ConfigurationRdfModelReadOnly getRdf(ProgressMonitor monitor);
  
  
  /**
   * Kept apart from isInitAfterSystemStartupComplete(), which reports on a different stage.
   */
  public boolean isReady();
  
  
  /**
   * Reports whether the init that follows system startup has completed.
   */
  public boolean isInitAfterSystemStartupComplete();
  
  
  /**
   * Runs the init that follows system startup, and marks the user interface ready.
   */
  public void initAfterSystemStartupComplete();
  
  
  /**
   * Return the ProgressMonitor that tracks when the service is ready
   * for the user interface.
   */
  public ProgressMonitor getUserInterfaceReadyMonitor();
  
  
  /**
   * Reports whether the service holds default values rather than a loaded configuration.
   */
  public boolean isUsingDefaults();
  
  
  /**
   * Does the service have any value changes to commit?
   * @return true if the service has uncommitted configuration changes
   * held in memory.
   */
  public boolean isUncommitted();
  
  
  /**
   * Does the given resource have any value changes to commit?
   * @return true if the resource has uncommitted configuration changes
   * held in memory.
   */
  public boolean isUncommitted(NmxField uri);
  
  
  /**
   * What uncommitted changes does the service have waiting to be committed?
   */
  public Collection<NmxField> getUncommittedResources();
  
  
  /**
   * Each view has its own cache, found by the view's resource.
   */
  public ViewCache getViewCache(NmxField view);
  
  
  public void dumpViewCache(String reason);
  
  
  /**
   * Writes only the cache of the given view, unlike the overload that takes just a reason.
   */
  public void dumpViewCache(NmxField view, String reason);
}
