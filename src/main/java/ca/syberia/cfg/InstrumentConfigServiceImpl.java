/*
 * Keeps one instrument's configuration as an RDF model and runs its life cycle: init builds the
 * model from the generator, then layers default, saved, templated and external values on top.
 * Changes go through propose and accept (apply does both under the global service lock), and
 * commit writes accepted state to the extra savers, the proxies and finally the primary saver.
 * Entry creation and deletion record into the same pending Acceptance, so isUncommitted and commit
 * see them too. Cache state is kept in step by listeners: apply events clear the generator and
 * registry caches, commit events rewrite them, and value or template changes clear view caches.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.ConfigurationGenerator;
import ca.syberia.cfg.notification.AbstractSynchronousResourceValueObserver;
import ca.syberia.cfg.notification.ConfigApplyEvent;
import ca.syberia.cfg.notification.ConfigCommitEvent;
import ca.syberia.cfg.notification.ConfigReadyEvent;
import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.notification.ConfigurationObserver;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.notification.SynchronousResourceValueObserver;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfModelReadOnlyComposite;
import ca.syberia.rdf.SubjectIndexTriplesBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CopyOnAddList;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Config service for one instrument; it is usable only after init has set m_ready, and before that
 * most reads fall back to the primary saver or return null.
 */
public class InstrumentConfigServiceImpl<F extends ResourceOwnerFactory> extends AbstractConfigService implements InstrumentConfigService {

	
    private static final String COLON_SPACE = ": ";
    private static final String LOG_CONFIGURATION_DOES_NOT_EXIST_USING_DEFAULTS = "Configuration does not exist -- Using defaults";
    private static final String LOG_COULD_NOT_LOAD_CONFIGURATION_FROM_FILE = "Could not load configuration from file";

    /**
     * Null until init generates it; volatile so that threads reading without the instance lock see
     * the model once it is assigned.
     */
    private volatile ConfigurationRdfModel m_rdf;
    private final ConfigurationGenerator m_generator;
    private final Collection<ConfigServiceInitBehaviour> m_initBehaviours;

    private final InstrumentResourceRegistryImpl m_registry;
    /**
     * Becomes true only at the end of init, after the model and all initial values are in place;
     * getValue, setValue and getRdf switch behaviour on it.
     */
    private boolean m_ready = false;
    private final InstrumentId m_instrumentId;
    private final ViewGuru m_viewGuru;
    private final ConfigSaver m_primarySaver;
    private final List<ConfigValueSaver> m_savers = new CopyOnAddList<ConfigValueSaver>();
    private final List<DefaultValueProvider> m_defaultValueProviders = new CopyOnAddList<DefaultValueProvider>();

    /**
     * Starts true and is set false once values came from the generator cache or from non-empty
     * primary saver data.
     */
    private boolean m_usingDefaults = true;
    private final DataChangeObserver m_dataChangeObserver;
    private final TemplateOwnerObserver m_allTemplateOwnerObserver;
    private final ResourceObservers m_observers;
    private final Collection<ConfigEventListener> m_configEventListeners = new CopyOnAddList<ConfigEventListener>();
    private final Collection<ConfigEventListener> m_synchronousConfigEventListeners = new CopyOnAddList<ConfigEventListener>();

    private boolean m_eventsEnabled = true;

    /**
     * Pending proposal between propose and accept; accept always clears it, and addEntry and
     * deleteEntry discard it.
     */
    private Proposal m_proposal;

    /**
     * Changes accepted since the last commit, including entry creation and deletion; doCommit
     * resets it to null once the primary save step runs.
     */
    private Acceptance m_acceptance;

	public InstrumentConfigServiceImpl(InstrumentId id, ConfigurationGenerator generator, ConfigSaver saver, 
			ViewGuru viewGuru) {
        m_instrumentId = id;
        m_generator = generator;
        // Must be assigned before the registry is built, because getCacheDirectory reads the
        // directory from getSaver().
        m_primarySaver = saver;
        m_registry = new InstrumentResourceRegistryImpl(id, getCacheDirectory());
        m_viewGuru = viewGuru;
        m_observers = new ResourceObservers();
        m_dataChangeObserver = new DataChangeObserver();
        m_allTemplateOwnerObserver = new TemplateObserverCacheUpdater();
        // The data change observer is registered for every resource so that accepted values are
        // written back into m_rdf.
        m_observers.addAllResourceSynchronousAcceptObserver(m_dataChangeObserver);
        m_observers.addAllTemplateOwnerObserver(m_allTemplateOwnerObserver);
        m_initBehaviours = new CopyOnAddList<ConfigServiceInitBehaviour>();
	}
	
    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#isLoadedWithCache()
	 */
	@Override
	public boolean isLoadedWithCache() {
		return m_generator.isLoadedWithCache();
	}

	protected ConfigurationGenerator getGenerator() {
		return m_generator;
	}
	
    /**
     * Adds a init behaviuor to this instance.
     * @param behaviour
     */
    protected void addInitBehaviour(ConfigServiceInitBehaviour behaviour) {
    	m_initBehaviours.add(behaviour);
    }
    
    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#isInitAfterSystemStartupComplete()
	 */
    @Override
	public boolean isInitAfterSystemStartupComplete() {
    	// Each behaviour must agree; the first one that refuses makes the answer false without
    	// asking the rest.
    	for (ConfigServiceInitBehaviour behaviour : m_initBehaviours) {
    		if (!behaviour.isInitAfterSystemStartupComplete(this))
    			return false;
    	}
    	
    	// Even when every behaviour agrees, the answer still needs init to have finished.
    	return isReady();
    }
    
    /**
     * Calls tis method on its init behaviours. This may trigger slow operations and
     * should only be called if {@link #isInitAfterSystemStartupComplete()} returns <code>true</code>.
     */
    @Override
	public void initAfterSystemStartupComplete() {
    	// Stops at the first behaviour that returns false, and then the superclass step is skipped
    	// entirely.
    	for (ConfigServiceInitBehaviour behaviour : m_initBehaviours) {
    		if (!behaviour.initAfterSystemStartupComplete(this))
    			return;
    	}
    	
    	super.initAfterSystemStartupComplete();
    }

    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#getRdf(ca.syberia.util.progress.ProgressMonitor)
	 */
	@Override
	public synchronized  ConfigurationRdfModelReadOnly getRdf(ProgressMonitor monitor) {
    	try {
	        // When the model was never stored but the service claims to be ready, a fresh model is
	        // generated and returned to this caller without being kept in m_rdf.
	        if (m_rdf == null && m_ready) {
	        	ConfigurationRdfModel generated = m_generator.generate(monitor, getViewGuru(), getCacheDirectory(), getSaver().getLastModifiedMillis());
	        	if (generated != null)
	        		return generated;
			}
			// Before init this returns null.
			return m_rdf;
    	} finally {
    		// The monitor is marked done on every path, including a thrown exception, unless the
    		// caller already finished it.
    		if (monitor != null && !monitor.isDone()) {
    			monitor.setDone(this);
    		}
    	}
    }

    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#addRdf(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
	 */
	@Override
	public void addRdf(ConfigurationRdfModelReadOnly rdf) {
        getRdf();
        try {
        	// Added triples are underlaid beneath the existing ones; if this throws
        	// MultipleValuesException, no subject of the added model gets registered.
        	m_rdf.underlayTriples(rdf);
        	
        	// Each subject of the added model is registered so registry lookups such as isOwnerOf
        	// can find it.
        	for (NmxField resource : rdf.getSubjects()) {
        		m_registry.addResource(resource);
        	}
        } catch (MultipleValuesException e) {
            Log.warning(this, 5, "Could not additional RDF", e);
        }
    }
    
    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#removeDocument(ca.syberia.field.NmxField)
	 */
	@Override
	public void removeDocument(NmxField resource) {
        getRdf();
        
        // Views are collected before the document is removed, because the lookup runs against the
        // model that removal then changes.
        Collection<NmxField> views = m_rdf.getViewsForModel(resource);

        Collection<Triple> document = m_rdf.removeDocument(resource);
        
        // Every subject of a removed triple is unregistered, so a subject with several triples is
        // removed from the registry once per triple.
        for (Triple removed : document) {
            m_registry.removeResource(removed.getSubjectField());			
		}
        
        for (NmxField view : views) {
        	m_rdf.removeDocument(view);
        }
        
        // Removal changes the model, so the generator and registry caches on disk are cleared.
        clearCache();
    }

    /**
     * Adds a data saver to the current list of savers. The order of saving will be the order the savers are added.
     * The primary data saver (given during construction) will always be save last.
     * @param saver
     */
    @Override
	public final void addConfigSaver(ConfigValueSaver saver) {
        m_savers.add(saver);
    }

    /**
     * Adds a default value provider to the current list. The order of providing values will be the order the 
     * providers are added. The values loaded from the primary data saver (given during construction)
     * will always after those loaded from the default value providers.
     * @param provider
     */
    @Override
	public final void addDefaultValueProvider(DefaultValueProvider provider) {
    	m_defaultValueProviders.add(provider);
    }
    
    @Override
	public final void setValidator(NmxField resource, Validator validator) {
        m_observers.setValidator(resource, validator);
    }

    @Override
	public final void removeObserver(NmxField resource, ConfigurationObserver observer) {
        m_observers.removeObserver(resource, observer);
    }

    @Override
	public final void addAsynchronousAcceptObserverByName(NmxField resourceName, ResourceValueObserver observer) {
        addAsynchronousAcceptObserver(getResourceByName(resourceName), observer);
    }

    @Override
	public final void addSynchronousAcceptObserverByName(NmxField resourceName, SynchronousResourceValueObserver observer) {
        addSynchronousAcceptObserver(getResourceByName(resourceName), observer);
    }

    @Override
	public final void removeObserverByName(NmxField resourceName, ConfigurationObserver observer) {
        removeObserver(getResourceByName(resourceName), observer);
    }

    @Override
	public final void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer) {
        m_observers.addAsynchronousAcceptObserver(resource, observer);
    }

    @Override
	public final void addSynchronousAcceptObserver(NmxField resource, SynchronousResourceValueObserver observer) {
        m_observers.addSynchronousAcceptObserver(resource, observer);
    }

    @Override
	public void addTemplateOwnerObserver(NmxField templateOwnerOrLibrary, TemplateOwnerObserver observer, boolean backfill) {
        NmxField templateOwner = templateOwnerOrLibrary;
		// When ready and the given resource is typed but not a template owner, such as a library
		// inside one, the enclosing template owner is looked up and the observer attached to it
		// instead.
		if (isReady() && getRdf().getType(templateOwnerOrLibrary) != null && !getRdf().isType(templateOwner, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER)) {
        	try {
            	templateOwner = getRdf().getPartOfType(templateOwnerOrLibrary, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
            	
				// If no enclosing template owner is found, the observer is not registered.
				if (templateOwner != null) {
					m_observers.addTemplateOwnerObserver(templateOwner, observer);
				}
			} catch (MultipleValuesException e) {
				Log.warning(this, 1, "Could not determine single template owner for "+templateOwnerOrLibrary);
				// Returning here also skips the backfill.
				return;
			}	
        } else {
        	// Before init, or for an untyped resource, the resource is used as given without
        	// checking its type.
        	m_observers.addTemplateOwnerObserver(templateOwner, observer);
        }
		if (backfill)
			backfillTemplates(templateOwner, observer);
    }

    /**
     * Sends a new-entry-ready-to-use notification to just this observer for each part that already
     * exists, so a late observer learns about existing entries.
     */
    private void backfillTemplates(NmxField templateOwner, TemplateOwnerObserver observer) {
		for (NmxField entry : getRdf().getParts(templateOwner)) {
			m_observers.addNewEntryReadyToUseNotification(Collections.singleton(observer), templateOwner, entry);
		}
	}

    @Override
	public void addProposeObserver(NmxField resource, ProposeObserver observer) {
        m_observers.addProposeObserver(resource, observer);
    }

    @Override
	public final ViewGuru getViewGuru() {
        return m_viewGuru;
    }

    @Override
	public final NmxField getValueByName(NmxField resourceName) {
        NmxField resource = getResourceByName(resourceName);
        // An unknown name yields null rather than a lookup on null.
        return resource == null ? null : getValue(resource);
    }

    @Override
	public NmxField getValue(NmxField uri) {
        // check for initState
        if (!isReady()) {
            // Before init the primary saver is read again on each call; for example, if saved data
            // maps X to 5, getValue(X) returns 5 while an unsaved key returns null.
            try {
                Map<NmxField, NmxField> config = m_primarySaver.loadData();
                if (config == null || config.isEmpty()) {
                    return null;
                }
                return config.get(uri);
            } catch (Exception e) {
                // On a load failure the warning is logged and control falls through to the model
                // lookup below.
                Log.warning(this, 1, "Could not load configuration data", e);
            }
        }

        return getRdf().getValue(uri);
    }

    @Override
	public boolean isDefaultViewEnabled() {
        return m_viewGuru != null;
    }

    @Override
	public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    @Override
	public String getServiceName() {
        return "Config Service " + getInstrumentId();
    }

    @Override
	public InstrumentResourceRegistry getResourceRegistry() {
        return m_registry;
    }

    @Override
	public boolean isOwnerOf(NmxField resource) {		
		return getResourceRegistry().getAllResources().contains(resource);
	}

	@Override
    public String getUriBase() {
        return getInstrumentId().getString();
    }

    @Override
	public boolean isReady() {
        return m_ready;
    }

    // API FROM ConfigService 
	@Override
	public void propose(NmxField resource, NmxField value) throws ProposeException {
        // Builds a one-triple model so that single values go through the same proposal path as
        // bulk changes; the response list is discarded.
        RdfModel proposal = RdfModelFactory.load(1);
        proposal.setValue(resource, value);

        propose(proposal);
    }

    @Override
    public ConfigResponseList propose(RdfModelReadOnly proposal) throws ProposeException {
        Log.info(this, 11, getServiceName() + " proposing " + proposal.size() + " configuration changes");

        ProgressMonitor monitor = new ProgressMonitor("Propose for " + getInstrumentId());
        try {
            // Each propose replaces any earlier pending proposal; only the latest one can be
            // accepted.
            m_proposal = new Proposal();
            // The live model field is passed, not getRdf(), so the proposal is checked against the
            // stored model.
            return m_proposal.propose(m_observers, m_rdf, proposal, getProxies().iterator());
        } finally {
            monitor.setDone(this);
        }
    }
    
    @Override
	public final void validate(NmxField resource, NmxField value) throws ValidationException {
        // Validation runs on its own and does not touch m_proposal.
        Proposal.validate(m_observers, getRdf(), resource, value);
    }

    /**
     * Return the configuration responses at this point for two purposes:
     * 1) to allow a UI to warn the operator
     * 2) to allow the UI to know more details about the scope of the change (e.g., what other instruments would be
     * affected).
     *
     * @return List of messages related to the accepted proposal - this could be zero, one or many alerts.
     */
    @Override
    public ConfigResponseList accept() throws AcceptException {
        Log.info(this, 12, getServiceName() + " accepting configuration");

        ProgressMonitor monitor = new ProgressMonitor("Accept for " + getInstrumentId());
        try {
            // Missing or empty proposals are not an error; an empty response list is returned, and
            // the finally block still clears m_proposal.
            if (m_proposal == null || m_proposal.getProposal() == null || m_proposal.getProposal().isEmpty()) {
                Log.verbose(this, 13, "No configuration proposal found - nothing to accept");
                return new ConfigResponseList();
            } 
            
            // Accepts accumulate: later accepts reuse the same Acceptance until commit resets it,
            // so one commit saves all of them.
            Acceptance acceptance = getOrCreateAcceptance();
            ConfigResponseList response = acceptance.accept(m_observers, m_rdf, m_proposal, getProxies().iterator());

            // The apply event fires before the acceptance is stored, and its synchronous listeners
            // clear the disk caches.
            applyEvent();
            
            // Stored only if accept and the event both complete without throwing.
            m_acceptance = acceptance;
            
            return response;
        } finally {
            // Cleared even when acceptance throws, so a failed proposal must be proposed again.
            m_proposal = null;
            monitor.setDone(this);
        }
    }
    
    private Acceptance getOrCreateAcceptance() {
    	// Returns the pending acceptance or a new one; the caller must store it back into
    	// m_acceptance itself.
    	return m_acceptance == null ? new Acceptance() : m_acceptance;
    }

		@Override
    public void setValueByName(NmxField resourceName, NmxField value) throws ProposeException, AcceptException {
        NmxField resource = getResourceByName(resourceName);
        // A name that does not resolve passes null to setValue.
        setValue(resource, value);
    }
    
    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#getResourceByName(ca.syberia.field.NmxField)
	 */
    @Override
	public NmxField getResourceByName(NmxField resourceName) {
        return getResourceRegistry().getResourceByUriFragment(resourceName);
    }

    @Override
    public void setValue(NmxField resource, NmxField value) throws ProposeException, AcceptException {
    	// Before init the call does nothing and throws nothing.
    	if (isReady()) {
    		NmxField existing = getValue(resource);
    		// Only resources that already hold a value can be set; setting a resource with no
    		// value is rejected with an ERROR response.
    		if (existing == null) {
    			Log.warning(this, 22, resource+" has no previous value");
    			throw new ProposeException(new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, resource, String.valueOf(resource), "No previous value exists"));
    		} else if (existing.equals(value)) {
        		Log.verbose(this, 23, resource+" already has value: "+value+" -- ignoring request to set value");
        		return;
    		}
    		RdfModel proposal = new LightWeightTriplesBundle(1);
    		proposal.setValue(resource, value);
            apply(proposal);
    	}
    }

    @Override
    public ConfigResponseList apply(RdfModelReadOnly changes) throws ProposeException, AcceptException {
        ConfigResponseList response;
        // Holding the global lock keeps another apply or commit from running between this propose
        // and its accept.
        synchronized (getGlobal()) {
            if (Log.isVerbose()) {
                Log.verbose(this, 7, getServiceName() + " applying " + changes.size() + " changes");
            }
            response = propose(changes);
            ConfigResponseList accepted = accept();
            // Propose responses come first, then accept responses.
            response.addAll(accepted);
        }
        return response;
    }

    /**
     * Applies changes that are intended to be equivalent to existing resources in the system.
     * @param model
     * @return
     * @throws ProposeException
     * @throws AcceptException
     */
    @Override
    public ConfigResponseList applyEquivalentChanges(RdfModel model) throws ProposeException, AcceptException {
    		// Wraps the plain model in ResourceInfo to reach the overload below; a null model
    		// yields null, not an empty list.
    		if (model != null)
    			return applyEquivalentChanges(new ResourceInfo(model));
    		return null;
    		
    }
    
    /**
     * @param model
     * @return
     * @throws ProposeException
     * @throws AcceptException
     */
    public ConfigResponseList applyEquivalentChanges(ConfigurationRdfModel model) throws ProposeException, AcceptException {
    	// Only the asynchronous config event listeners are handed to the helper.
    	return new ApplyEquivalentChanges(this).doApplyEquivalentChanges(model, m_configEventListeners);
    }

    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#getSaver()
	 */
    @Override
	public final ConfigSaver getSaver() {
        return m_primarySaver;
    }

	@Override
	public final ConfigResponseList commit() throws CommitException {
        ConfigResponseList messages;
        // Commit shares the global lock with apply, so it never runs between a propose and its
        // accept.
        synchronized (getGlobal()) {
            Log.info(this, 13, getServiceName() + " committing configuration");

            messages = new ConfigResponseList();
            doCommit(messages);
            
            // Fires only if doCommit returned normally; on a CommitException no commit event is
            // sent and the disk cache is not rewritten.
            commitEvent();
        }
        return messages;
    }

    private File getCacheDirectory() {
    	// Cache files live in a .cache folder beside the primary saver's data.
    	return new File(getSaver().getDirectory(), ".cache");
    }
    
    private void doCommit(ConfigResponseList responses) throws CommitException {
        ProgressMonitor monitor = new ProgressMonitor("Commit for "+ getInstrumentId());
        try {
        	// Collects every subject written by the extra savers and the proxies so the primary
        	// save can leave them out.
        	Collection<NmxField> saved = new ArrayList<NmxField>();
            
            // Savers run in the order they were added.
            for (ConfigValueSaver saver : m_savers) {
                int sizeBefore = responses.size();
                
                saved.addAll(saver.save(getRdf(), responses));
                
                // Only the responses this saver added are checked; for example, with 2 responses
                // before and 4 after, indexes 2 and 3 are inspected.
                if (responses.size() > sizeBefore) {
                	// assume something bad happened
        			for (int i=sizeBefore; i<responses.size(); i++) {
        				ConfigResponse response = responses.get(i);
        				// The first ERROR among them aborts the commit: later savers, the proxies
        				// and the primary save do not run, and m_acceptance stays pending.
        				if (response.getType() == ConfigResponse.MessageType.ERROR)
        					throw new CommitException(response);
        			}
                }
            }

            saved.addAll(commitProxies(responses));
            
        	// The primary saver always runs last so it can skip what the others stored.
        	commitPrimary(m_acceptance, saved, responses);
        	
        	// Reset even when commitPrimary saved nothing because nothing was accepted.
        	m_acceptance = null;
                		
        } finally {
        	monitor.setDone(this);
        }
    }

	private void commitPrimary(Acceptance acceptance, Collection<NmxField> alreadySaved, ConfigResponseList response) {
		// Nothing is written when there was no accepted change since the last commit.
		if (acceptance != null && acceptance.isAccepted()) {
            // Works on a copy of all triples indexed by subject, so removing subjects does not
            // change the live model.
            ConfigurationRdfModel rdf = new ResourceInfo(new SubjectIndexTriplesBundle(getRdf().getTriples()));
        	for (NmxField saved : alreadySaved) {
        		// Each subject saved by another saver or a proxy is dropped, so the primary saver
        		// only stores the rest.
        		rdf.removeSubject(saved);
        	}
        	getSaver().save(rdf, response);
        }
	}
	
	private Collection<NmxField> commitProxies(ConfigResponseList messages) throws CommitException {
		Collection<NmxField> saved = new ArrayList<NmxField>();
		for (ResourceOwnerProxy proxy : getProxies()) {
			// Each proxy commits in turn and reports the subjects it saved; duplicates across
			// proxies are kept.
			Collection<NmxField> committed = proxy.commit(messages);
			saved.addAll(committed);
		}
		return saved;
	}

	@Override
	public NmxField addEntry(NmxField entryOrTemplateToCopy) throws ProposeException {
        // Resolves the template owner from either an entry or a template, then copies with unique
        // names required.
        NmxField templateOwner = TemplatesHelper.getTemplateOwner(getRdf(), entryOrTemplateToCopy);
        NmxField template = getRdf().getTemplate(templateOwner);
        return addEntry(template, entryOrTemplateToCopy, true);
	}

	@Override
	public NmxField addEntry(NmxField template, NmxField entryToCopy, boolean uniqueNames) throws ProposeException {
		// The live model is both the source to copy from and the model that receives the entry.
		return addEntry(template, entryToCopy, uniqueNames, m_rdf);
	}


	final NmxField addEntry(NmxField template, NmxField entryToCopy, boolean uniqueNames, ConfigurationRdfModelReadOnly source) throws ProposeException {
		// Discards any pending proposal, since the model is about to change outside the propose
		// and accept path.
		m_proposal = null;
		
		NmxField entry = TemplatesHelper.addEntry(this, m_observers, getProxies(), source, m_rdf, template, entryToCopy, uniqueNames);
		
		Acceptance acceptance = getOrCreateAcceptance();
		// Recording the new entry in the acceptance makes it uncommitted, so the next commit saves
		// it.
		acceptance.acceptEntryCreated(entry);
		m_acceptance = acceptance;
		
    	// All view caches are cleared because a new entry can change any view that lists its
    	// owner's parts.
    	clearViewCaches();
    	
		return entry;
	}

	@Override
	public ConfigResponseList setEntryReadyToUse(NmxField entry) throws ProposeException, AcceptException  {
		return TemplatesHelper.setEntryReadyToUse(this, m_rdf, entry);
	}

	@Override
	public ConfigResponseList deleteEntry(NmxField entry) throws ProposeException, AcceptException {
		return deleteEntry(entry, false, true);
	}

	@Override
	public ConfigResponseList deleteEntry(NmxField entry, boolean shiftIndexes) throws ProposeException, AcceptException {
		return deleteEntry(entry, shiftIndexes, true);
	}

	@Override
	public ConfigResponseList deleteEntryWithoutNotifyingProxies(NmxField entry) throws ProposeException, AcceptException {
		return deleteEntry(entry, false, false);
	}

	private ConfigResponseList deleteEntry(NmxField entry, boolean shiftIndexes, boolean notifyProxies) throws ProposeException, AcceptException {
		m_proposal = null;
		Iterable<ResourceOwnerProxy> proxies;
		// Passing an empty proxy list lets the delete run without telling the proxies.
		if (notifyProxies)
			proxies = getProxies();
		else
			proxies = Collections.emptyList();
		
		ConfigResponseList response;
		// With shiftIndexes, the helper that deletes and shifts indexes is used; otherwise only
		// the entry is removed.
		if (shiftIndexes)
			response = TemplatesHelper.deleteEntryAndShiftIndexes(m_observers, m_rdf, entry, proxies);
		else 
			response = TemplatesHelper.deleteEntry(m_observers, m_rdf, entry, proxies);

		Acceptance acceptance = getOrCreateAcceptance();
		// The deletion is recorded like a creation, so it stays uncommitted until the next commit.
		acceptance.acceptEntryDeleted(entry);
		
		m_acceptance = acceptance;

		clearViewCaches();

		return response;
	}

	public final void init() {
		this.init(new ProgressMonitor(getServiceName()));
	}
	
	@Override
	public void init(ProgressMonitor monitor) {
		try {
			// Registration with the global service happens outside the instance lock and only
			// while not yet ready.
			if (!m_ready)
				getGlobal().addConfigService(this);
			
			synchronized (this) {
				// Checked again under the lock so that concurrent init calls generate the model
				// once.
				if (!m_ready) {
	
		        	// A child progress monitor tracks model generation under the caller's monitor.
		        	m_rdf = m_generator.generate(new ProgressMonitor("Create Configuration RDF", monitor, 99.0F, false), getViewGuru(), getCacheDirectory(), getSaver().getLastModifiedMillis());
		        	
		        	// A model loaded from the generator cache already holds its values, so the
		        	// initial value loading is skipped.
		        	if (m_generator.isLoadedWithCache()) 
		        		m_usingDefaults = false;
		        	else
		        		loadInitialValues(m_rdf);
		        	// Flag watching is set up on the complete model, after any initial values are
		        	// loaded.
		        	TemplatesHelper.watchUsedFlags(this, m_observers, m_rdf);
		        	
		        	// Set only after the model is complete, so getValue stops reading the saver
		        	// directly only once the model holds the loaded values.
		        	m_ready = true;
		        	
		        	// The ready event is sent while still holding the instance lock.
		        	readyEvent();
		        }
			}
		} finally {
			monitor.setDone(this);
		}
	}
	
	/**
	 * The order sets precedence: defaults first, then primary saved values, then saved templated
	 * entries, then values from the extra savers.
	 */
	private void loadInitialValues(ConfigurationRdfModel rdf) {
	
		loadDefaultValues(rdf);
		
		loadPrimaryData(rdf);
	
		// Templated entries are added after primary data, so the extra savers loaded next can set
		// values on the new entries too.
		loadTemplates(rdf);
		
		loadExternalValues(rdf);
		
	}
	
	private void loadDefaultValues(ConfigurationRdfModel rdf) {
		for (DefaultValueProvider provider : m_defaultValueProviders) {
			try {
				// A failing provider is logged and skipped; the remaining providers still load.
				updateValues(rdf, provider.loadDefaultValues());
			} catch (IOException e) {
				Log.error(this, 782, "Could not load default values from "+provider, e);
			}
		}
	}
	
	private void loadExternalValues(ConfigurationRdfModel rdf) {
		for (ConfigValueSaver loader : m_savers) {
			try {
				// Each extra saver also acts as a loader; a failure in one is logged and the
				// others still load.
				updateValues(rdf, loader.loadData());
			} catch (IOException e) {
				Log.error(this, 797, "Could not load values from "+loader, e); 
			}
		}
	}

	private void loadTemplates(ConfigurationRdfModel rdf) {
	
        // Saved metadata describes entries that were created from templates and saved earlier.
        ConfigurationRdfModelReadOnly loadedMetadata = loadSavedConfigMetadata();
        // Without saved metadata there are no saved entries to add.
        if (loadedMetadata == null)
        	return;
        
        // The composite lets template, type and view lookups see both the generated model and the
        // saved metadata.
        RdfModelReadOnlyComposite<Integer> generatedAndSaved = new RdfModelReadOnlyComposite<Integer>();
        generatedAndSaved.addModel(1, rdf);
        generatedAndSaved.addModel(2, loadedMetadata);

        ConfigurationRdfModelReadOnly composite = new ResourceInfoReadOnly(generatedAndSaved);
       
        // Only template owners named in the saved metadata are handled.
        Collection<NmxField> templateOwners = loadedMetadata.getResourcesOfTypeOrSubclass(PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
        for (NmxField templateOwner : templateOwners) {
    		NmxField template = composite.getTemplate(templateOwner);
    		NmxField templateType = composite.getType(template);
			Collection<NmxField> viewsForModel = composite.getViewsForModel(templateOwner);
        	NmxField templateOwnerView = null;
			// Only the first view of the owner is used.
			if (!viewsForModel.isEmpty()) {
        		templateOwnerView = viewsForModel.iterator().next();
        	}

			List<NmxField> entries = composite.getOrderedParts(templateOwner);
			if (Log.isDebug()) {
            	String message = entries.size() + " templated entries found for " + templateOwner;
            	if (templateOwnerView != null)
            		message += " with view "+templateOwnerView;
            	
            	Log.debug(this, 24, message);
            }	
            for (NmxField entry : entries) {
            	// The entry's type is read from the saved metadata alone and must equal the
            	// template's type; other parts are logged and skipped.
            	NmxField entryType = loadedMetadata.getType(entry);
                if (entryType != null && entryType.equals(templateType)) {
                	addTemplatedEntry(rdf, loadedMetadata, template, templateOwner, templateOwnerView, entry);
                } else {
                	Log.warning(this, 25, "Found part of template owner that does not match template type: "+entry+"(expected <"+templateType+">, but got <"+entryType+">)");
                }
            }
        }
	}
	
	private void addTemplatedEntry(ConfigurationRdfModel rdf, ConfigurationRdfModelReadOnly loadedMetadata,
			NmxField template, NmxField templateOwner, NmxField templateOwnerView, NmxField entry) {
		// The entry is linked to its owner before its saved triples are copied in.
		rdf.addPart(templateOwner, entry);
		rdf.addTriples(loadedMetadata.getDocumentAsCollection(entry));

		// Fills in any template parts the saved entry lacks.
		TemplatesHelper.copyMissingPartsOfTemplate(rdf, template, entry);
		
		if (templateOwnerView != null) {
			Collection<NmxField> views = loadedMetadata.getViewsForModel(entry);

			// When no view was saved for the entry, one is copied from the template view using the
			// entry's index and then read back from the model.
			if (views.isEmpty()) {
            	TemplatesHelper.copyView(rdf, template, templateOwner, entry.getIndex());
            	views = rdf.getViewsForModel(entry);
            }
            
			if (views.size() > 1)
				Log.warning(this, 5, "Only one view currently supported for "+templateOwnerView);
			
            NmxField view = views.iterator().next();

            NmxField modelForView = rdf.getModelForView(view);
            // The ViewGuru decides where the entry's view goes among the owner view's ordered
            // parts, using the entry index.
            int order = getViewGuru().determineOrder(rdf, templateOwnerView, modelForView, view, entry.getIndex());
            
            rdf.addOrderedPart(templateOwnerView, view, order);
            // The saved view document is copied after the ordered part link is added.
            rdf.addTriples(loadedMetadata.getDocumentAsCollection(view));
		}
	}

	private void loadPrimaryData(ConfigurationRdfModel rdf) {
		Map<NmxField, NmxField> loadedData =  loadSavedConfigData();
    	// Missing, unreadable or empty saved data all leave the service using defaults.
    	if (loadedData == null || loadedData.isEmpty()) {
    		m_usingDefaults = true; 
    	} else {
    		updateValues(rdf, loadedData);
    		
    		// The primary saver is cleared only after its data has been applied to the model.
    		getSaver().clear();
    		
    		m_usingDefaults = false;
    	}
	}

	private void updateValues(ConfigurationRdfModel rdf, Map<NmxField, NmxField> data) {
		// Saved values for template resources are ignored so templates keep their generated
		// values; for example, a saved value for a part of a template is dropped while the same
		// key on a normal resource is applied.
		Set<NmxField> templateResources = getTemplateResources(rdf);
		
		for (Map.Entry<NmxField, NmxField> entry : data.entrySet()) {
			if (!templateResources.contains(entry.getKey()))
				rdf.updateValue(entry.getKey(), entry.getValue());
		}
	}

	private Set<NmxField> getTemplateResources(ConfigurationRdfModel rdf) {
		Set<NmxField> templateResources = new HashSet<NmxField>();

		// Each object of a template triple is a template; all its deep parts are collected, with
		// duplicates merged by the set.
		for (Triple triple : rdf.getCollectionWithPredicate(PredefinedTokens.NMX_TERMS_TEMPLATE)) {
			NmxField template = triple.getObjectField();
			for (NmxField part : rdf.getDeepParts(template)) {
				templateResources.add(part);
			}
		}
		return templateResources;
	}

	private Map<NmxField, NmxField> loadSavedConfigData() {
		// Both exceptions yield null, which loadPrimaryData treats as using defaults.
		try {
			return getSaver().loadData();
    	} catch (FileNotFoundException e) {
            Log.warning(this, 1, LOG_CONFIGURATION_DOES_NOT_EXIST_USING_DEFAULTS);
            return null;
        } catch (IOException e) {
            Log.error(this, 2, LOG_COULD_NOT_LOAD_CONFIGURATION_FROM_FILE, e);
            return null;
        }
    }

    private ConfigurationRdfModelReadOnly loadSavedConfigMetadata() {
    	try {
			// A missing file yields null, which makes loadTemplates add no saved entries.
			return getSaver().loadMetadata();
    	} catch (FileNotFoundException e) {
            Log.warning(this, 1, LOG_CONFIGURATION_DOES_NOT_EXIST_USING_DEFAULTS);
            return null;
        } catch (IOException e) {
            Log.error(this, 2, LOG_COULD_NOT_LOAD_CONFIGURATION_FROM_FILE, e);
            return null;
        }
    }

    @Override
	public boolean isUsingDefaults() {
        return m_usingDefaults;
    }

    @Override
	public boolean isUncommitted() {
        // An acceptance alone is not enough; it must also report that it can commit.
        return m_acceptance != null && m_acceptance.canCommit();
    }

    @Override
	public boolean isUncommitted(NmxField resource) {
        return getUncommittedResources().contains(resource);
    }

    @Override
	public Collection<NmxField> getUncommittedResources() {
    	// Before any accept or entry change since the last commit, nothing is uncommitted.
    	if (m_acceptance == null)
    		return Collections.emptyList();
    	return m_acceptance.getSubjects();
    }

    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#dumpViewCache(java.lang.String)
	 */
    @Override
	public void dumpViewCache(String reason) {
        // Taking the global lock keeps cache dumps from interleaving with apply and commit.
        synchronized (getGlobal()) {
            if (Log.isVerbose()) {
                Log.verbose(this, 5, "All Configuration caches dumped for " + getServiceName() + ": " + reason);
            }

            clearViewCaches();
        }
    }

    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#dumpViewCache(ca.syberia.field.NmxField, java.lang.String)
	 */
    @Override
	public void dumpViewCache(NmxField view, String reason) {
        synchronized (getGlobal()) {
            if (Log.isVerbose()) {
                Log.verbose(this, 5, "Configuration cache dumped for " + view + ": " + reason);
            }
            clearViewCache(view);
        }
    }
    
    /* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#getViewCache(ca.syberia.field.NmxField)
	 */
    @Override
	public ViewCache getViewCache(NmxField view) {
		return getGlobal().getViewCache(view);
	}

    final GlobalConfigService getGlobal() {
    	// Each call looks up the shared global service anew.
    	return ConfigServiceFinder.getGlobal();
    }
    
    /**
     * Disabling suppresses only apply and commit events; the ready event is always sent.
     */
    void setEventsEnabled(boolean enabled) {
		m_eventsEnabled = enabled;
	}

    protected void applyEvent() {
    	if (m_eventsEnabled) {
    		addConfigurationNotification(new ConfigApplyEvent(getConfigEventListeners()));
    	} else {
    		Log.warning(this, 952, "Skipping apply event");
    	}
    }

    protected void commitEvent() {
    	if (m_eventsEnabled) {
    		addConfigurationNotification(new ConfigCommitEvent(getConfigEventListeners()));
    	} else {
    		Log.warning(this, 952, "Skipping commit event");
    	}
    }

    protected void readyEvent() {
    	// The caching listener is added before the ready event is built so that it is among the
    	// listeners the event iterates.
    	addConfigEventListener(getCachingConfigEventListener());
    	
        addConfigurationNotification(new ConfigReadyEvent(getConfigEventListeners()));
    }

    protected ConfigEventListener getCachingConfigEventListener() {
		return new CachingConfigEventListener();
	}
	
	/**
	 * updates generator cache when commit or apply event happens.
	 */
	protected class CachingConfigEventListener implements ConfigEventListener {

		@Override
		public void configReadyEvent() {
		}

		@Override
		public void configCommitEvent() {
			// A commit rewrites the disk caches from the current model.
			cache();
		}

		@Override
		public void configApplyEvent() {
			// An apply leaves the model differing from what was cached, so the disk caches are
			// removed until the next commit.
			clearCache();
		}

		@Override
		public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {
		}

		@Override
		public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {
		}

	}
	
	/**
	 * Writes the registry and the cachable part of the model to the cache directory; init can
	 * later load this instead of rebuilding values.
	 */
	public void cache() {
		getResourceRegistry().cache(getCacheDirectory(), getInstrumentId());
		
		getGenerator().cache(getRdf().getCachable(), getCacheDirectory(), getInstrumentId());
}
	
	void clearCache() {
		getResourceRegistry().clearCache(getCacheDirectory(), getInstrumentId());
		
		getGenerator().clearCache(getCacheDirectory(), getInstrumentId());
	}
    
	/**
     * Config events must be added via this so that classes may intercept builtin notification
     * to update caches for example (after every apply event we have to delete the cache). Having
     * a listener allows this to be handled completely from within this package.
     * @param notification
     */
    private void addConfigurationNotification(ConfigurationNotification notification) {
    	// Synchronous listeners are notified on the calling thread before the notification is
    	// passed to the global service.
    	for (ConfigEventListener listener : m_synchronousConfigEventListeners) {
    		notification.notifyObserver(listener);
    	}
    	
    	getGlobal().addConfigurationNotification(notification);
    }

    private Collection<ResourceOwnerProxy> getProxies() {
    	return m_registry.getProxies();
    }
    
    @Override
	public final void addConfigEventListener(ConfigEventListener configListener) {
        m_configEventListeners.add(configListener);
    }

    @Override
    public void removeConfigEventListener(ConfigEventListener configListener) {
        m_configEventListeners.remove(configListener);
    }

    private Iterator<ConfigEventListener> getConfigEventListeners() {
        // Notifications receive an iterator over the listener list as it is when the event is
        // built.
        return m_configEventListeners.iterator();
    }

    @Override
	public final void addSynchronousConfigEventListener(ConfigEventListener configListener) {
        m_synchronousConfigEventListeners.add(configListener);
    }

    @Override
    public void removeSynchronousConfigEventListener(ConfigEventListener configListener) {
        m_synchronousConfigEventListeners.remove(configListener);
    }
    
    /**
     * Registered for all resources; it copies each accepted value into the model and clears views
     * that use the changed resource as a label.
     */
    class DataChangeObserver extends AbstractSynchronousResourceValueObserver {

		@Override
		public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
        	ConfigurationRdfModel rdf = (ConfigurationRdfModel) getRdf();
			// Only resources that already hold a value are updated; a value change never adds a
			// new value to the model.
			if (rdf.getValue(resource) != null)
        		rdf.setValue(resource, newValue);
        	
			// We only need to clear referring model caches if this object
			// was named by any other replaceable object.
			checkAndClearLabelReferrers(rdf, resource);
		}
		
		private void checkAndClearLabelReferrers(ConfigurationRdfModel rdf, NmxField  labelReferent) {
	        Collection<NmxField> labelRefs = rdf.getLabelReferrers(labelReferent);
	        // Null and empty referrer lists mean no view cache is cleared.
	        if (labelRefs != null && !labelRefs.isEmpty())
	        for (NmxField labelReferrer : labelRefs) {
	        	clearViewCacheForModel(labelReferrer);
	        }
		}
	}
    
    /**
     * Clears view caches as templated entries are added de deleted.
     *
     */
    class TemplateObserverCacheUpdater implements TemplateOwnerObserver {

		@Override
		public void entryAdded(NmxField owner, NmxField entry) {
			dumpCacheIfNecessary(owner, entry);
		}

		@Override
		public void newEntryToUse(NmxField owner, NmxField entry) {
		}

		private void dumpCacheIfNecessary(NmxField owner, NmxField entry) {
			// Without both owner and entry the affected views cannot be found, so all view caches
			// are dumped.
			if (owner == null || entry == null) {
				dumpViewCache("New Entry: "+entry);
			} else {
				if (Log.isDebug())
					Log.debug(this, 6, "Clearing all configuration caches for " + getServiceName() + ": " + " for "+entry+" and "+owner);
				
				// Clears the owner's views, the entry's views, and the views of the owner's
				// parent.
				clearViewCaches(getRdf().getViewsForModel(owner));
				clearViewCaches(getRdf().getViewsForModel(entry));
				clearViewCacheForModel(getRdf().getParent(owner));
			}
			
		}
		
		@Override
		public void entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly entryRdf) {
			if (owner == null || entry == null) {
				dumpViewCache("Entry Deleted");
			} else {
				ConfigurationRdfModelReadOnly rdf = getRdf();
				clearViewCaches(rdf.getViewsForModel(owner));
				clearViewCaches(rdf.getViewsForModel(entry));
				// Beyond what entryAdded clears, deletion also clears views of the owner's parent
				// and views of active choice parts.
				clearViewCaches(rdf.getViewsForModel(rdf.getParent(owner)));
				clearViewCachesForActiveChoicesForValidators(rdf, entry);
				clearViewCacheForModel(rdf.getParent(owner));
			}
		}

		private void clearViewCachesForActiveChoicesForValidators(ConfigurationRdfModelReadOnly rdf, NmxField entry) {
			// since the ActiveChoice Validator can use name tags from referring parts
			// of its instrument, we need to make sure to clear these so the choice list updates.
			NmxField parent = rdf.getParent(entry); //  parent is the instrument
			parent = rdf.getParent(parent); // the instruments parent is the instrument that owns it
			// Active choice parts are searched under the entry's grandparent; a null result clears
			// nothing.
			Collection<NmxField> activeParts = rdf.getPartsOfTypeOrSubclass(parent, PredefinedTokens.NMX_TYPE_ACTIVECHOICE);		
			if (activeParts != null)
				for (NmxField activePart : activeParts) {
					for (NmxField view : rdf.getViewsForModel(activePart)) {
						clearViewCache(view);
					}
				}
		}
    }

	/* (non-Javadoc)
	 * @see ca.syberia.cfg.InstrumentConfigService#configServiceRemoved()
	 */
	@Override
	public void configServiceRemoved() {
		// Removes disk caches, then view caches, then lets each init behaviour shut down.
		clearCache();
		clearViewCaches();
		for (ConfigServiceInitBehaviour behaviour : m_initBehaviours) {
			behaviour.configServiceShutdown();
		}
	}

	private void clearViewCaches() {
		getGlobal().clearViewCaches();
	}

    final void clearViewCache(NmxField view) {
		getGlobal().clearViewCache(view);
	}

	final void clearViewCaches(Collection<NmxField> views) {
		getGlobal().clearViewCaches(views);
	}

    protected void clearViewCacheForModel(NmxField model) {
        // A null model is ignored, which lets callers pass a parent that may not exist.
        if (model == null)
            return;

    	ConfigurationRdfModelReadOnly rdf = getRdf();
        // A view is cleared directly; any other resource has each of its views cleared.
        if (rdf.isView(model)) {
            clearViewCache(model);
        } else {
            Collection<NmxField> views = rdf.getViewsForModel(model);
            for (NmxField nmxField : views) {
                clearViewCache(nmxField);
            }
        }
    }

	@Override
	public NmxField getRoot() {
		NmxField root = getResourceByName(m_generator.getRootName());
		// When the generator's root name does not resolve, the instrument id serves as the root.
		return root == null ? getInstrumentId() : root;
	}

}
