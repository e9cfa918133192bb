package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.rules.ConfigRule;
import ca.syberia.cfg.rules.ConfigRules;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

import java.util.Collection;

/**
 * The global service manages multiple InstrumentConfigService 
 * instances. 
 * 
 * This is the main interface to the configuration rules and the associated
 * ViewGurus.
 *
 */


public interface GlobalConfigService extends ConfigService
{
  /**
   * The name this service is registered under.
   */
  public static final String CONFIG_SERVICE_NAME = "Config Service";
  
  
  public String getDomain();
  
  
  public ConfigRules getRules();
  
  
  public void addRule(ConfigRule rule);
  
  
  public Collection<ViewGuru> getViewGurus();
  
  
  /**
   * Adds its findings to the resultList passed in rather than returning a new list. It throws
   * ProposeException when the check fails.
   */
  public void doConsistencyCheck(RdfModelReadOnly data, ConfigResponseList resultList) throws ProposeException;
  
  
  /**
   * The saver, view guru and config service below are each chosen per instrument.
   */
  public ConfigSaver getSaver(InstrumentId instrumentId);
  
  
  public ViewGuru getViewGuru(InstrumentId instrumentId);
  
  
  public InstrumentConfigService getConfigService(InstrumentId instrumentId);
  
  
  /**
   * Finds which instrument owns the given resource.
   */
  public InstrumentId getInstrument(NmxField uri);
  
  
  /**
   * Add the given ConfigService instance to our list of 
   * InstrumentConfigService instances.
   */
  public void addConfigService(InstrumentConfigService service);
  
  
  /**
   * Remove the given ConfigService from our list of InstrumentConfigService 
   * instances.
   */
  public void removeConfigService(InstrumentConfigService service);
  
  
  /**
   * A registry that covers all instruments, unlike those of the per-instrument services.
   */
  public ResourceRegistry getGlobalResourceRegistry();

  
  /**
   * Queues a notification for processing. waitForAllNotifications() waits for the queue to drain.
   */
  public void addConfigurationNotification(ConfigurationNotification notification);


  /**
   * Like addConfigurationNotification(), for a group of related
   * notifications.
   */
  public void addConfigurationNotifications(Collection<ConfigurationNotification> notifications);
  
  
  /**
   * Wait for the configuration notifications to finish
   * being processed.
   */
  public boolean waitForAllNotifications(long howLongMsec);
  
  
  /**
   * Stops notification processing.
   */
  public void stopNotifier();
  
  
  public Collection<InstrumentId> getInstruments();
  
  
  /**
   * Clears the view caches of every view. The overloads below clear only the views named.
   */
  public void clearViewCaches();
  
  
  public void clearViewCache(NmxField viewUri);
  
  
  public void clearViewCaches(Collection<NmxField> viewUris);
}
