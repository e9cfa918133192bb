/*
 * Combines any number of per-instrument configuration services into one service that answers for
 * all of them. Services are kept in a synchronized map keyed by instrument id, in the order they
 * were added. Nearly every operation wraps its per-service work in a small action object that
 * performServiceAction runs over a snapshot of that map, and the action may stop early or collect
 * a result. Adding or removing a service clears the shared view caches. init initializes each
 * service in turn and then starts the notifier that delivers queued configuration notifications.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.Resource;
import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.notification.ConfigurationNotifier;
import ca.syberia.cfg.rules.ConfigRule;
import ca.syberia.cfg.rules.ConfigRules;
import ca.syberia.cfg.rules.ConfigRulesImpl;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfModelReadOnlyComposite;
import ca.syberia.util.Holder;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GlobalConfigServiceImpl extends AbstractConfigService
        implements GlobalConfigService {

  /**
   * Returned unchanged by getDomain.
   */
  private static final String DOMAIN_NAME = "example.org";
  /**
   * Suffix for the debug messages logged when a service or a resource has uncommitted changes.
   */
  private static final String IS_NOT_COMMITTED = " is not committed";
  
  /**
   * The map's iteration order is the order services were added, which fixes the order in which
   * every action visits them. Iteration happens only over copies taken under the map's lock, as a
   * synchronized map requires.
   */
  private final Map<InstrumentId, InstrumentConfigService> m_services =
          Collections.synchronizedMap(new LinkedHashMap<InstrumentId, InstrumentConfigService>(3));
  
  private final GlobalResourceRegistry m_globalResourceRegistry;
  /**
   * Stays null until getRules creates a default rule set or setRules supplies one.
   */
  private ConfigRules m_rules;
  
  private final ConfigurationNotifier m_notifier;
  
  /**
   * Per-view caches shared across all instruments; emptied whenever the set of services changes.
   */
  private final ViewCacheRegistry m_viewCaches = new ViewCacheRegistry();
  
  public GlobalConfigServiceImpl() {
    super();
    m_globalResourceRegistry = new GlobalResourceRegistry();
    m_notifier = new ConfigurationNotifier();
  }
  
  /**
   * Registers one instrument service right after the no-argument constructor has built the
   * registry and notifier.
   */
  public GlobalConfigServiceImpl(InstrumentConfigService myService) {
    this();
    addConfigService(myService);
  }
  
  @Override
  public String getServiceName() {
      return "Global Config Service";
  }
  
  @Override
  public Collection<InstrumentId> getInstruments() {
      synchronized(m_services) {
          return new ArrayList<>(m_services.keySet());
      }
  }

  public final void init() {
      init(new ProgressMonitor(getServiceName()));
  }
  
  @Override
  public final void init(final ProgressMonitor monitor) {
      // Splits 99 percent of the monitor between the services by integer division, so 3 services
      // get 33 each and 4 get 24 each. With no services the share is 0 and the division is
      // skipped.
      final float percentPerService =
              m_services.isEmpty() ? 0 : 99 / m_services.size();
      performServiceAction(new ConfigServiceAction() {

          @Override
          public boolean execute(final InstrumentConfigService service) {
              final String name = "Initializing " + service.getServiceName();
              monitor.setMessage(name);
              service.init(new ProgressMonitor(name, monitor, percentPerService));
              return ConfigServiceAction.CONTINUE;
          }
          
      });
      // The notifier starts only after every service has initialized; startNotifier does nothing
      // if it is already running.
      startNotifier();
      
      monitor.clearMessage();
      monitor.setDone(this);
  }
  
  /**
   * Asks each service in order and returns the first non-null value, stopping the loop there;
   * returns null when no service knows the field.
   */
  public NmxField getValue(final NmxField uri) {
      NmxFieldServiceAction action = new NmxFieldServiceAction() {

        @Override
        public boolean execute(final InstrumentConfigService service) {
            final NmxField value = service.getValue(uri);
            if (value != null) {
                set(value);
                return ConfigServiceAction.STOP;
            }
            return ConfigServiceAction.CONTINUE;
        }

      };
      performServiceAction(action);
      return action.get();
  }
  
  /**
   * Null when no service is registered for the id.
   */
  public InstrumentConfigService getConfigService(final InstrumentId id) {
      return m_services.get(id);
  }
  
  /**
   * Removal is by the service's instrument id, so whatever service is currently mapped to that id
   * is dropped. The given service is then told it was removed, and the view caches are cleared.
   */
  public void removeConfigService(final InstrumentConfigService service) {
      InstrumentId instrumentId = service.getInstrumentId();
      m_services.remove(instrumentId);
      service.configServiceRemoved();
      clearViewCaches();
      Log.info(this, 3, "Removed Config Service for " + instrumentId);
  }

  /**
   * A service whose id is already present replaces the old one. A warning is logged only when the
   * replaced object is a different instance, and re-adding the same instance is silent. In every
   * case the view caches are cleared.
   */
  @Override
  public final void addConfigService(final InstrumentConfigService service) {
      InstrumentId instrumentId = service.getInstrumentId();
      InstrumentConfigService existing =
              m_services.put(instrumentId, service);
      if (existing == null) {
          String message = "New Config Service for " + instrumentId;
          Log.verbose(this, 1, message);
      } else if (existing != service) {
          String message = "Replacing an existing Config Service for " + instrumentId;
          Log.warning(this, 2, message);
      }
      clearViewCaches();
  }

  /**
   * Finds the instrument whose registry holds the resource, or whose view guru lists it as a view.
   * The loops never break, so when several services match, the last one in insertion order wins.
   * For an unmatched view it tries the view's model the same way. Failing that, it recurses on the
   * template owner of the model, or of the view itself when the view has no model.
   */
  public InstrumentId getInstrument(final NmxField resource) {
      InstrumentId result = null;
      for (InstrumentConfigService service : getConfigServices()) {
          if (service.getResourceRegistry().contains(resource)
                  || service.getViewGuru().getViews().contains(resource)) {
              result = service.getInstrumentId();
          }
      }
      if ((result == null) && getRdf().isView(resource)) {
          NmxField model = getRdf().getModelForView(resource);
          // Now try to find an InstrumentConfigService which has the model
          if (model != null) {
              for (InstrumentConfigService service : getConfigServices()) {
                  if (service.getResourceRegistry().contains(model)) {
                      result = service.getInstrumentId();
                  }
              }
          }
          if (result == null) {
              // Fall back to the instrument owning the template
              NmxField templateOwner = getRdf().getTemplateOwner(model == null ? resource : model );
              if (templateOwner != null) {
                  result = getInstrument(templateOwner);
              }
          }
      }
      return result;
  }

  @Override
  public String getDomain() {
      return DOMAIN_NAME;
  }
  
  public final ResourceRegistry getGlobalResourceRegistry() {
      return m_globalResourceRegistry;
  }

  /**
   * Both lookups return null rather than failing when no service is registered for the id.
   */
  @Override
  public final ConfigSaver getSaver(final InstrumentId id) {
      InstrumentConfigService configService = getConfigService(id);
      if (configService == null) {
          return null;
      }
      return configService.getSaver();
  }

  @Override
  public final ViewGuru getViewGuru(final InstrumentId id) {
      InstrumentConfigService configService = getConfigService(id);
      if (configService == null) {
          return null;
      }
      return configService.getViewGuru();
  }
  
  /**
   * One guru per service, in service order; nulls returned by a service are kept in the list.
   */
  @Override
  public Collection<ViewGuru> getViewGurus() {
      Collection<InstrumentConfigService> services = getConfigServices();
      Collection<ViewGuru> gurus = new ArrayList<>(services.size());
      for (InstrumentConfigService instrumentConfigService : services) {
          gurus.add(instrumentConfigService.getViewGuru());
      }
      return gurus;
  }

  /**
   * Builds a composite read-only model with one child model per instrument, keyed by instrument
   * id. Services are visited in order, and the first service that is not ready stops the loop, so
   * it and every later service are left out. The result's metadata change mark is the largest mark
   * among the added models, or 0 when none were added.
   */
  @Override
  public final ConfigurationRdfModelReadOnly getRdf(final ProgressMonitor monitor) {
      try {
          final RdfModelReadOnlyComposite<InstrumentId> composite =
                  new RdfModelReadOnlyComposite<>();
          final ResourceInfoReadOnly rdf =
                  new ResourceInfoReadOnly(composite);
          final int numServices = getNumConfigServices();
          // Integer share of 100 percent per service, so 3 services get 33 each; 0 when there are
          // none.
          final int percentPerService = numServices == 0 ? 0 : 100 / numServices;
          // A holder is needed because the anonymous action cannot assign a local variable of this
          // method.
          final Holder<Long> lastMetadataChangeMark = new Holder<>();
          lastMetadataChangeMark.set(0L);
          performServiceAction(new ConfigServiceAction() {

              @Override
              public boolean execute(final InstrumentConfigService service) {
                  if (service.isReady()) {
                      final InstrumentId instrumentId = service.getInstrumentId();
                      // When the caller passes no monitor, each service also receives a null
                      // monitor.
                      final ProgressMonitor subMonitor =
                              monitor == null ?
                                      null :
                              new ProgressMonitor("Get Configuraton RDF for "
                                              + instrumentId,
                                      monitor, percentPerService, false);
                      ConfigurationRdfModelReadOnly instrumentRdf =
                              service.getRdf(subMonitor);
                      lastMetadataChangeMark.set(
                      Math.max(lastMetadataChangeMark.get(), instrumentRdf.getLastMetadataChangeMark()));
                      composite.addModel(instrumentId, instrumentRdf);
                      return ConfigServiceAction.CONTINUE;
                  }
                  return ConfigServiceAction.STOP;
              }

          });
          rdf.setLastMetadataChangeMark(lastMetadataChangeMark.get());
          return rdf;
      } finally {
          // Runs even when a service throws, so a caller's monitor is marked done on every exit.
          if (monitor != null) {
              monitor.setDone(this);
          }
      }
  }

  /**
   * Runs the global rules over the proposed changes and adds their messages to the given list. On
   * a validation failure it throws ProposeException carrying that same list.
   */
  public void doConsistencyCheck(RdfModelReadOnly theChanges, ConfigResponseList messages)
    throws ProposeException {
    try {
      getRules().verify(theChanges, messages);
    } catch (ValidationException e) {
      ConfigResponse response = e.getResponse();
      // The exception's own response joins the messages. A generic error is added only when the
      // exception carries no response and nothing has been reported yet, so no case throws with an
      // empty list.
      if (response != null) {
          messages.add(response);
      } else if (messages.isEmpty()) {          
          messages.add(new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, TokenConstants.BLANK_TOKEN, "Global Consistency Check", e.getMessage()));
      }
      throw new ProposeException(messages, e);
    }
  }

  /**
   * Returns null here, as does the label getter below.
   */
  public NmxField getTopViewComposite() {
      return null;
  }

  public NmxField getTopViewCompositeLabel() {
      return null;
  }
  
  /**
   * True only if every service is ready; with no services it is true.
   */
  public boolean isReady() {
      for (ConfigService service : getConfigServices()) {
          if (!service.isReady())
              return false;
      }
      return true;
  }

  /**
   * Runs the call on each instrument service that reports itself ready for it, then marks this
   * service's own monitor.
   */
  @Override
  public void initAfterSystemStartupComplete() {
      performServiceAction(new ConfigServiceAction() {

          @Override
          public boolean execute(final InstrumentConfigService service) {
              if (service.isInitAfterSystemStartupComplete())
                  service.initAfterSystemStartupComplete();
              return ConfigServiceAction.CONTINUE;
          }

      });
      super.initAfterSystemStartupComplete();
  }

  /**
   * Same all-services rule as isReady, and also true when there are no services.
   */
  @Override
  public boolean isInitAfterSystemStartupComplete() {
      for (ConfigService service : getConfigServices()) {
          if (!service.isInitAfterSystemStartupComplete())
              return false;
      }
      return true;
  }

  /**
   * Creates a default ConfigRulesImpl on first use. setRules replaces the whole set, including any
   * rules added earlier through addRule.
   */
  public ConfigRules getRules() {
      if (m_rules == null) {
          m_rules = new ConfigRulesImpl();
      }
      return m_rules;
  }

  public void setRules(final ConfigRules configRules) {
      m_rules = configRules;
  }
  
  public void addRule(final ConfigRule rule) {
      getRules().addConfigRule(rule);
  }
  
  /**
   * Sends the same changes to every service and concatenates their responses in service order. A
   * ProposeException from any service propagates at once, so later services are not called and the
   * responses gathered so far are not returned. Any other ConfigResponseException is logged and
   * the partial list is returned.
   */
  public ConfigResponseList propose(final RdfModelReadOnly theChanges) throws ProposeException {
      ConfigResponseListAction action = new ConfigResponseListAction() {

        @Override
        protected ConfigResponseList action(final InstrumentConfigService service)
                throws ProposeException {
            return service.propose(theChanges);
        }

      };
      try {
        performServiceAction(action);
      } catch (ProposeException e) {
          throw e;
      } catch (ConfigResponseException e) {
          Log.error(this, 99, "Unexpected exception during propose", e);
      }
      return action.getResponse();
  }
  
  /**
   * Same pattern as propose, with AcceptException propagated and other response exceptions logged.
   */
  public ConfigResponseList accept() throws AcceptException {
      ConfigResponseListAction action = new ConfigResponseListAction() {
          @Override
          protected ConfigResponseList action(final InstrumentConfigService service)
                  throws AcceptException {
            return service.accept();
          }
      };
      try {
        performServiceAction(action);
      } catch (AcceptException e) {
          throw e;
      } catch (ConfigResponseException e) {
          Log.error(this, 98, "Unexpected exception during accept", e);
      }
      return action.getResponse();
  }
  
  /**
   * Same as propose, except that both ProposeException and AcceptException propagate.
   */
  @Override
  public ConfigResponseList apply(final RdfModelReadOnly theChanges)
          throws ProposeException, AcceptException {
      ConfigResponseListAction action = new ConfigResponseListAction() {

        @Override
        protected ConfigResponseList action(final InstrumentConfigService service)
                throws ProposeException, AcceptException {
            return service.apply(theChanges);
        }

      };
      try {
        performServiceAction(action);
      } catch (ProposeException e) {
          throw e;
      } catch (AcceptException e) {
          throw e;
      } catch (ConfigResponseException e) {
          Log.error(this, 97, "Unexpected exception during apply", e);
      }
      return action.getResponse();
  }

  /**
   * Same as propose, with CommitException propagated and other response exceptions logged.
   */
  @Override
  public ConfigResponseList commit() throws CommitException {
      ConfigResponseListAction action = new ConfigResponseListAction() {

        @Override
        protected ConfigResponseList action(final InstrumentConfigService service)
                throws CommitException {
            return service.commit();
        }

      };
      try {
        performServiceAction(action);
      } catch (CommitException e) {
          throw e;
      } catch (ConfigResponseException e) {
          Log.error(this, 95, "Unexpected exception during commit", e);
      }
      return action.getResponse();
  }

  @Override
  public final boolean isUsingDefaults() {
      // The action never stops early, so every service is asked and each one using defaults is
      // logged at debug level. The result is true if any service uses defaults.
      IsServiceAction action = new IsServiceAction() {

        @Override
        public boolean execute(final InstrumentConfigService service) {
            if (service.isUsingDefaults()) {
                set(true);
                if (Log.isDebug()) {
                  Log.debug(GlobalConfigServiceImpl.this, 4,
                          service.getServiceName() + " is using defaults");
                }
            }
            return ConfigServiceAction.CONTINUE;
        }

      };
      performServiceAction(action);
      return action.is();
  }

  @Override
  public final boolean isUncommitted() {
      // Same any-service rule as isUsingDefaults, applied to uncommitted changes.
      IsServiceAction action = new IsServiceAction() {

        @Override
        public boolean execute(final InstrumentConfigService service) {
            if (service.isUncommitted()) {
                set(true);
                if (Log.isDebug()) {
                  Log.debug(GlobalConfigServiceImpl.this, 3,
                      service.getServiceName() + IS_NOT_COMMITTED);
                }
            }
            return ConfigServiceAction.CONTINUE;
        }

      };
      performServiceAction(action);
      return action.is();
  }

  @Override
  public final boolean isUncommitted(final NmxField resource) {
      // True if any service reports this resource as uncommitted; every service is still asked.
      IsServiceAction action = new IsServiceAction() {
          @Override
          public boolean execute(final InstrumentConfigService service) {
              if (service.isUncommitted(resource)) {
                  set(true);
                  if (Log.isDebug()) {
                    Log.debug(GlobalConfigServiceImpl.this, 3,
                        resource + IS_NOT_COMMITTED);
                  }
              }
              return ConfigServiceAction.CONTINUE;
          }
      };
      performServiceAction(action);
      return action.is();
  }
  
  /**
   * Concatenates every service's uncommitted resources in service order, without removing
   * duplicates.
   */
  @Override
  public Collection<NmxField> getUncommittedResources() {
      CollectionServiceAction action = new CollectionServiceAction(10) {
        @Override
        Collection<NmxField> getAdditions(final InstrumentConfigService service) {
            return service.getUncommittedResources();
        }
      };
      performServiceAction(action);
      return action.getResult();
  }

  @Override
  public final void clearViewCaches() {
      m_viewCaches.clearViewCaches();
  }
  
  @Override
  public void clearViewCache(final NmxField view) {
      m_viewCaches.clearViewCache(view);
  }
  
  @Override
  public void clearViewCaches(final Collection<NmxField> views) {
      m_viewCaches.clearViewCaches(views);
  }
  
  @Override
  public ViewCache getViewCache(final NmxField view) {
      return m_viewCaches.getViewCache(view, this);
  }
  
  /**
   * Collects the resources returned by getAdditions from each service into one list. The list is
   * created per action instance, so each call starts empty. A null from getAdditions would make
   * ArrayList.addAll throw NullPointerException.
   */
  private static abstract class CollectionServiceAction
          implements ConfigServiceAction {

      private final Collection<NmxField> m_result;
      
      CollectionServiceAction(final int initialCapacity) {
          m_result = new ArrayList<>(initialCapacity);
      }
      
      abstract Collection<NmxField> getAdditions(
              InstrumentConfigService service);
      
      @Override
      public final boolean execute(final InstrumentConfigService service) {
          addAll(getAdditions(service));
          return ConfigServiceAction.CONTINUE;
      }
      
      protected void addAll(final Collection<NmxField> c) {
          m_result.addAll(c);
      }
      
      public Collection<NmxField> getResult() {
          return m_result;
      }
      
  }
  
  /**
   * Starts false, and the callers here only ever set it to true, so the flag records whether any
   * visited service matched.
   */
  static abstract class IsServiceAction implements ConfigServiceAction {
      private boolean m_is;
      
      protected void set(final boolean b) {
          m_is = b;
      }
      
      public boolean is() {
          return m_is;
      }
  }
  
  /**
   * Holds the value found by a lookup; null until set.
   */
  static abstract class NmxFieldServiceAction implements ConfigServiceAction {
      private NmxField m_response ;
      
      protected void set(final NmxField response) {
          m_response = response;
      }
      
      public NmxField get() {
          return m_response;
      }
  }
 
  /**
   * Kept apart from ConfigServiceAction because its step throws the checked
   * ConfigResponseException, which ConfigServiceAction.execute does not allow; hence the second
   * performServiceAction overload. execute always continues, so only an exception ends a run
   * early, and null responses are skipped.
   */
  static abstract class ConfigResponseListAction {
      private final ConfigResponseList m_response =
              new ConfigResponseList();
      
      protected abstract ConfigResponseList
            action(InstrumentConfigService service) throws ConfigResponseException;
      
      public ConfigResponseList getResponse() {
          return m_response;
      }
      
      public final boolean execute(final InstrumentConfigService service)
              throws ConfigResponseException {
          ConfigResponseList response = action(service);
          if (response != null) {
              m_response.addAll(response);
          }
          return ConfigServiceAction.CONTINUE;
      }
  }

  /**
   * Runs the action on each service in a snapshot of the map, in insertion order. Returns false as
   * soon as an action answers STOP, and true when every service was visited, including when there
   * are none.
   */
  protected boolean performServiceAction(final ConfigServiceAction action) {
      for (InstrumentConfigService service : getConfigServices()) {
          if (!action.execute(service))
              return false;
      }
      return true;
  }
  
  /**
   * Same loop for response-list actions; an exception from a service leaves the loop immediately.
   */
  protected boolean performServiceAction(final ConfigResponseListAction action)
          throws ConfigResponseException {
      for (InstrumentConfigService service : getConfigServices()) {
          if (!action.execute(service))
              return false;
      }
      return true;
  }

  /**
   * Starting is skipped while the notifier is alive, so repeated init calls don't start it twice.
   */
  public void startNotifier() {
      if (!m_notifier.isAlive()) {
          m_notifier.start();
      }
  }
  
  @Override
  public void stopNotifier() {
      if (m_notifier.isAlive()) {
          m_notifier.stop();
      }
  }
  
  @Override
  public void addConfigurationNotification(final ConfigurationNotification notification) {
      m_notifier.addNotification(notification);
  }

  @Override
  public void addConfigurationNotifications(final Collection<ConfigurationNotification> notifications) {
      m_notifier.addNotifications(notifications);
  }

  @Override
  public boolean waitForAllNotifications(final long timeout) {
      // An interruption is reported as false, and the thread keeps its interrupt status.
      try {
        return m_notifier.waitForDone(timeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return false;
  }

  /**
   * Forwards the dump request to every service, in service order.
   */
  @Override
  public void dumpViewCache(final String reason) {
      for (InstrumentConfigService instrumentConfigService : getConfigServices()) {
          instrumentConfigService.dumpViewCache(reason);
      }
  }
  
  @Override
  public void dumpViewCache(final NmxField view, final String reason) {
      for (InstrumentConfigService instrumentConfigService : getConfigServices()) {
          instrumentConfigService.dumpViewCache(view, reason);
      }
  }
  
  protected boolean needsFreshRdf() {
      return true;
  }
  
  /**
   * Copies the values under the map's lock, so actions iterate over a fixed list even if services
   * are added or removed meanwhile.
   */
  private Collection<InstrumentConfigService> getConfigServices() {
      synchronized(m_services) {
          return new ArrayList<InstrumentConfigService>(m_services.values());
      }
  }
  
  private int getNumConfigServices() {
      return m_services.size();
  }
  
  /**
   * Read-only view over every instrument's resources. As an inner class, it runs its action
   * through the enclosing service's performServiceAction.
   */
  public final class GlobalResourceRegistry implements ResourceRegistry {

      /**
       * Returns a new list on each call, holding all resources from each service in service order,
       * with duplicates kept.
       */
      public Collection<NmxField> getAllResources() {
          CollectionServiceAction action = new CollectionServiceAction(100) {

            @Override
            Collection<NmxField> getAdditions(
                    final InstrumentConfigService service) {
                return service.getResourceRegistry().getAllResources();
            }

          };
          performServiceAction(action);
          return action.getResult();
      }

  }
  
  static class ResourceResult {
      
      private Resource m_resource;
      
      public void setResource(final Resource resource) {
          m_resource = resource;
      }
      
      public Resource getResource() {
          return m_resource;
      }
  }

  /**
   * Implementing classes perform actions upon config services. 
   *
   */
  interface ConfigServiceAction {
      
      /**
       * An action returns CONTINUE to go on to the next service, and STOP to end the loop, which
       * makes performServiceAction return false.
       */
      public static final boolean CONTINUE = true;
      public static final boolean STOP = false;
      
      /**
       * 
       * @param service the config service to perform some action
       * @return true to continue, false to stop
       */
      boolean execute(InstrumentConfigService service);
      
  }
}
