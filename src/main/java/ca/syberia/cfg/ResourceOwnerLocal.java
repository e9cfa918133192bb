/*
 * Keeps a group of child resources, both leaf ConfigResources and nested owners, keyed by URI in
 * the order they were added, and runs each step of the configuration cycle over them in that
 * order. The expected sequence is init, then a subclass's addResources fills the map, the children
 * are registered, and saved configuration is loaded into them. The owner also builds its RDF
 * description lazily and caches it until a value change or group deletion drops it. Observers can
 * watch a single child or every child, and both kinds are notified from resourceValueChanged.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.templates.TemplatedEntry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class ResourceOwnerLocal 
		extends AbstractResourceOwner 
		implements ResourceChangeObservable{
	/**
	 * A LinkedHashMap keeps insertion order, so propose, accept, commit and RDF building all visit
	 * children in the order addResources added them.
	 */
	private final LinkedHashMap m_resourceUriToResource = 
        new LinkedHashMap();
	private final NmxField m_type;
	private final int m_typeIndex;
	/**
	 * volatile so the unlocked first read in getCachedRdf sees a description that was published
	 * under the lock.
	 */
	private volatile ResourceInfo m_cachedRdf = null;
	/**
	 * Mirrors the map's keys; getResourceUris hands out this set itself.
	 */
	private final Collection m_resourceUris = new HashSet();
    private final Observable m_allResourceObservable = new ResourceOwnerObservable();
    /**
     * Null means this owner has no view composite of its own; its children are then placed under
     * the default parent view.
     */
    private NmxField m_viewCompositeUri;
	
	protected ResourceOwnerLocal(
		NmxField uri,
		NmxField type,
		int typeIndex,
		Label label) {
        this(MyInstrumentId.get(), uri, type, typeIndex, label);
	}
    
    protected ResourceOwnerLocal(
        InstrumentId id,
        NmxField uri,
        NmxField type,
        int typeIndex,
        Label label) {
        super(id, uri, label);
        // The type is required because it is written as this owner's RDF type and is used when
        // placing the view.
        if(type == null) {
            throw new IllegalArgumentException("Type must be defined!");
        }
        m_type = type;
        m_typeIndex = typeIndex;
    }
    
    /**
     * All Resources owned by ResourceOwner must be added to this instance
     * within the scope of the init method.
     */
    protected void init(boolean hasView) {
        // When hasView is true, the view URI is derived from the instrument id and this owner's
        // URI; otherwise it is null.
        NmxField viewCompUri = hasView
            ? AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri())
            : null;
        init(viewCompUri);
    }
    
    /**
     * All Resources owned by ResourceOwner must be added to this instance
     * within the scope of the init method.
     */
    protected void init(NmxField viewCompositeUri) {
        setViewUri(viewCompositeUri);
        loadResources();
    }
    protected void setViewUri(NmxField viewUri) {
        m_viewCompositeUri = viewUri;
    }
	public NmxField getViewUri() {
		return m_viewCompositeUri;
	}
	public NmxField getType() {
		return m_type;
	}
    public int getTypeIndex() {
    	return m_typeIndex;
    }
	public void addResourceObserver(Observer o, NmxField resourceUri) {
        Observable observable;
		try {
			// getResource returns null for an unowned URI, so the cast passes and addObserver
			// throws NullPointerException, which is reported as IllegalArgumentException. Each
			// child must also be an Observable.
			observable = (Observable)getResource(resourceUri);
			observable.addObserver(o);
		} catch (NullPointerException e) {
			Log.error(this, 12, "Resource " + resourceUri + " is not owned by " + getUri(), e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}
	public synchronized void addAllResourceObserver(Observer o) {
        m_allResourceObservable.addObserver(o);
	}
	public synchronized void removeAllResourceObserver(Observer o) {
		m_allResourceObservable.deleteObserver(o);
	}
	public synchronized void removeResourceObserver(Observer o, NmxField resourceUri) {
		try {
			Observable observable = (Observable)getResource(resourceUri);
			observable.deleteObserver(o);
		} catch (NullPointerException e) {
			Log.error(this, 13, "Resource " + resourceUri + " is not owned by " + getUri(), e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}
	/**
	 * Drops the cache first so the next read rebuilds the description with the new value. Then the
	 * child's own observers are notified, followed by the all-resource observers, each with the
	 * URI as the argument.
	 */
	protected void resourceValueChanged(NmxField resourceUri) {
		try {
            dumpCache();
			Observable observable = (Observable)getResource(resourceUri);
			observable.notifyObservers(resourceUri);
			m_allResourceObservable.notifyObservers(resourceUri);
		} catch (NullPointerException e) {
			Log.error(this, 14, "Resource " + resourceUri + " is not owned by " + getUri(), e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}
	protected void applyResourceValueIfValid(ConfigResource theResource, NmxField theValue) 
	throws ValidationException {
		// If setValueIfValid throws, resourceValueChanged is skipped, so the cache stays and no
		// observer is told.
		theResource.setValueIfValid(theValue);
		resourceValueChanged(theResource.getUri());
	}
	public synchronized void addRdf(
			ResourceInfo rdf,
			NmxField parentResourceUri)
			throws Exception {
        // A null parent means this owner is the top of the tree, so no part link is written for
        // it.
        if(parentResourceUri != null) {
            rdf.addPart(parentResourceUri, getUri());
        }
		// The cached description already holds this owner's type, label, leaf values and part
		// links. Nested owners then add their own descriptions and link themselves under this URI.
		ResourceInfo cachedData = getCachedRdf();
		rdf.addTriples(cachedData);
		Iterator i = getResources().iterator();
		while(i.hasNext()) {
			Resource resource = (Resource)i.next();
			if(resource.isOwner()) {
				resource.addRdf(rdf, getUri());
			}
		}
	}
    
    /**
     * Adds this owner's view, then the views of its resources beneath it.  If this
     * owner has no view, the resources go under defaultParentView.
     */
    public void addViewRdf(
            ResourceInfo rdf,
            ViewGuru viewGuru,
            NmxField defaultParentView) {
        NmxField myViewUri = addMyViewRdf(rdf, viewGuru, defaultParentView);
        // addMyViewRdf falls back to defaultParentView, so children are skipped only when this
        // owner has no view and no default was given.
        if(myViewUri != null) {
            Collection resources = getResources();
            addResourcesViewRdf(rdf, viewGuru, myViewUri, resources);
        }
	}
    protected void addResourcesViewRdf(
            ResourceInfo rdf, 
            ViewGuru viewGuru, 
            NmxField myViewUri,
            Collection resources) {
        Iterator it = resources.iterator();
        while(it.hasNext()) {
			Resource resource = (Resource)it.next();
            resource.addViewRdf(rdf, viewGuru, myViewUri);
		}
    }
    /**
     * Sets up the view groups for this owner if applicable.
     * @return The view composite for this owner, or defaultParentView if no
     *   composite is mapped.
     */
    private NmxField addMyViewRdf(ResourceInfo viewRdf, ViewGuru viewGuru, 
            NmxField defaultParentView) {
        NmxField parentView = viewGuru.determineParentView(
            getType(), 
            getTypeIndex(),
            getUri(), 
            getViewUri(),
            defaultParentView);
        NmxField myViewUri = getViewUri();
        // With a parent view, this composite is inserted into the parent at the computed order.
        // Without one, it is bound as the view whose model is this owner's URI.
        if(myViewUri != null) {
            setViewComposite(viewRdf, myViewUri);
            if(parentView != null) {
                int order = determineOrder(viewRdf, viewGuru, parentView, myViewUri, getType());
                viewRdf.addViewToComposite(parentView, myViewUri, getUri(), order);
            } else {
                viewRdf.setModelForView(myViewUri, getUri());
            }
            Label label = getLabel();
            if(label != null) {
                viewRdf.setLabel(myViewUri, label);
            }
        } else { // my views are defined in the parent
            myViewUri = defaultParentView;
        }
        return myViewUri;
    }
    
    /**
     * Leaves the decision of the order to the view guru.
     */
    protected int determineOrder(ResourceInfo rdf, ViewGuru viewGuru,
            NmxField parentView, NmxField myViewUri, NmxField type) {
        // Subclasses override this to choose their own position within the parent view.
        return viewGuru.determineOrder(
            rdf,
            parentView,
            getUri(),
            type,
            myViewUri,
            0);
    }
    
    protected void setViewComposite(ResourceInfo viewRdf, NmxField myViewUri) {
        viewRdf.setViewComposite(myViewUri);
    }
	
    /**
     * Covers only this owner's triples; getDataForAll below also merges the data of every nested
     * owner, recursively.
     */
    public MetaBundle getData() {
		return new MetaBundle(getCachedRdf().getDataTriples());
	}		
	public MetaBundle getDataForAll() {
		MetaBundle result = new MetaBundle(getCachedRdf().getDataTriples().getTriples());
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
			if(resource.isOwner()) {
				result.addTriples(((ResourceOwner)resource).getDataForAll().getTriples());
			}
		}
		return result;
	}	
	public MetaBundle getMetadata() {
		return new MetaBundle(getCachedRdf().getMetadataTriples());
	}
	protected ResourceInfo getCachedRdf() {
		// Built on first use and reused until dumpCache. The field is read once into rdf, so a
		// dumpCache on another thread cannot turn the answer into null.
		ResourceInfo rdf = m_cachedRdf;
		if(rdf == null) {
			// The field is read again under the lock because another thread may have built the
			// description between the first check and taking the lock.
			synchronized(this) {
				rdf = m_cachedRdf;
				if(rdf == null) {
					m_cachedRdf = rdf = getFreshRdf();
				}  
			}
		}
		return rdf;
	}
	/**
	 * Uses the same lock as the build in getCachedRdf, so a clear waits for any build under way
	 * and then discards it.
	 */
	protected synchronized void dumpCache() {
		m_cachedRdf = null;
	}	
	
	private ResourceInfo getFreshRdf() {
		ResourceInfo result = new ResourceInfo();
		addMyFreshRdf(result);
		Collection resources = getResources();
		addResourcesFreshRdf(result, resources);
        return result;
	}
	protected void addResourcesFreshRdf(ResourceInfo result, Collection resources) {
		Iterator i = resources.iterator();
		while(i.hasNext()) {
			Resource resource = (Resource)i.next();
			// Leaf children add their value triples here. Nested owners get only a part link,
			// because their own data lives in their own cache.
			if(!resource.isOwner()) {
				addConfigResourceRdf(result, resource);
			}
			result.addPart(getUri(), resource.getUri());
		}
	}
	protected void addMyFreshRdf(ResourceInfo rdf) {
		rdf.setType(getUri(), getType());
		if(getLabel() != null) {
            rdf.setLabel(getUri(), getLabel());
		}
	}
	private void addConfigResourceRdf(ResourceInfo rdf, Resource resource) {
	    try {
	    	resource.addRdf(rdf, getUri());
	    } catch (Exception e) {
	        Log.error(this, 92, "Could not get RDF for " + resource.getUri(), e);
	    }
	}
	
	/**
	 * The order matters: the map is filled first, then the children are registered, then saved
	 * values are applied. Any exception, including a ValidationException from initialize, is
	 * logged. Children initialized before the failure keep their loaded values, and the rest keep
	 * their defaults.
	 */
	protected void loadResources() {
		addResources();
		registerAllResources();
		try {
			TriplesBundle config = getConfigService().getSaver().getConfig();
			if(config != null) {
				ResourceInfo data = new ResourceInfo(config);
				initialize(data);
				// Discards any description built before the loaded values were set.
				dumpCache();
			} else {
				Log.warning(this, 11, "No configuration file.  Using default values.");
			}
		} catch(Exception e) {
			if(Log.isError()) {
				Log.error(this, 10, "Error parsing configuration file.  Using default values: ", e);
			}
		}
	}
	
	protected void registerAllResources() {
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
			getResourceRegistry().registerResource(resource);
		}
	}
	
	/**
	 * Subclasses fill the group by calling addResource, addResourceGroup or
	 * addConfigurableResource.
	 */
	protected abstract void addResources();
		
	
	protected void addResource(ConfigResource theResource) {
		// A repeated URI replaces the earlier child but keeps its original position in the map;
		// the URI set ignores the duplicate.
		m_resourceUriToResource.put(
			theResource.getUri(),
			theResource);
		m_resourceUris.add(theResource.getUri());
	}
    
    /**
     * Adds only the child resources to the configurable owner.  The resource
     * group is not registered here.
     */
	protected void addResourceGroup(ResourceOwner resourceGroup) {
		m_resourceUriToResource.put(
			resourceGroup.getUri(),
			resourceGroup);
		m_resourceUris.add(resourceGroup.getUri());
	}
    
    /**
     * Deletes only the child resources from the configurable owner.  The resource
     * group is not unregistered here.
     */
    protected void deleteResourceGroup(ResourceOwner resourceGroup) {
        NmxField uri = resourceGroup.getUri();
        m_resourceUriToResource.remove(uri);
        m_resourceUris.remove(uri);
        // The cache is dropped so the rebuilt description no longer links the removed group.
        dumpCache();
    }
	
	protected void addConfigurableResource(ConfigResource theResource) {
		addResource(theResource);
	}

	public void initApplyTransaction() {
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
			// Only children that report hasChildren are recursed into, and each one is assumed to
			// be a ResourceOwner.
			if(resource.hasChildren()) {
				((ResourceOwner)resource).initApplyTransaction();
			}
		}
	}
	
	public boolean propose(ResourceInfo proposal, List messages) throws ValidationException {
	    boolean result = false;
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
			// Every child is asked, without stopping early, and verify runs only on the children
			// that reported a change. For example, with three children where only the second
			// changes, only the second is verified and the result is true.
			if (resource.propose(proposal, messages)) {
			    result = true;
			    resource.verify(messages);
			}
		}	
        return result;
	}
	
	public void internalize(MetaBundle external, MetaBundle internal, 
            NmxField ownerTypeUri, int ownerTypeIndex) {
		Iterator resources = getResources().iterator();
		while(resources.hasNext()) {
			Resource resource = (Resource)resources.next();
			// The owner type and index passed in are not used; each child receives this owner's
			// own type and index instead.
			resource.internalize(external, internal, getType(), getTypeIndex());
		}
	}
	
    protected void initialize(ResourceInfo rdf) throws ValidationException {
        Iterator i = getResources().iterator();
        while(i.hasNext()) {
            Resource resource = (Resource)i.next();
            // Nested owners are skipped. A leaf is touched only when the rdf holds a value for its
            // URI; it is staged with setProposed and then initialized.
            if(!resource.isOwner()) {
                NmxField nextValue = rdf.getValue(resource.getUri());
                if (nextValue != null) {
                    ((ConfigResource)resource).setProposed(nextValue);
                    try {
                        ((ConfigResource)resource).initialize();
                    } catch (ValidationException e) {
                        // The owner's label string and a colon are prefixed to the resource label
                        // before rethrowing, and the rethrow stops the remaining children.
                        e.setResourceLabel(getLabelString() + ':' 
                                + e.getResourceLabel());
                        throw e;
                    }
                }
            }
        }
    }
	
	public void clearProposed() {
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			((Resource)it.next()).clearProposed();
		}
	}
	
	public boolean accept(List messages) throws ValidationException {
		boolean result = false;
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
			boolean changeAccepted = resource.accept(messages);
			// Only a leaf's accepted change fires resourceValueChanged and counts toward the
			// result. A nested owner's accept signals its own leaves but does not make this return
			// true.
			if(changeAccepted && !resource.isOwner()) {
				resourceValueChanged(resource.getUri());
				result = true;
			}
		}
		return result;
	}
	
	public void commit(List messages) throws CommitException {
		// Make sure this resource group is in the ConfigSaver
		ConfigSaver saver = ConfigServiceFinder.get().getSaver(getInstrumentId());
        saver.addConfig(this);
		
		Iterator it = getResources().iterator();
		while(it.hasNext()) {
			Resource resource = (Resource)it.next();
 			resource.commit(messages);
		}
	}
	
    public Collection getResourceUris() {
        return m_resourceUris;
    }
    
	protected ResourceOwnerFactory getResourceOwnerFactory() {
		// Assumes the global service is a GlobalConfigServiceImpl.
		return ((GlobalConfigServiceImpl)ConfigServiceFinder.get()).getConfigService(
            getInstrumentId()).getResourceOwnerFactory();
	}
		
	public Resource getResource(NmxField uri) {
		// Returns null for a URI this owner does not hold, which the observer methods rely on.
		return (Resource)m_resourceUriToResource.get(uri);
	}
	
	public Collection getResources() {
		// Returns the map's live values view, so adding or removing children while it is being
		// iterated throws ConcurrentModificationException.
		return m_resourceUriToResource.values();
	}
	
	public Collection getAllConfigResources () {
        Collection result = new ArrayList();
        Iterator it = getResources().iterator();
        while(it.hasNext()) {
            Resource resource = (Resource)it.next();
            // Nested owners are flattened recursively and must be TemplatedEntry instances; leaves
            // are added directly.
            if(resource.isOwner()) {
                result.addAll(((TemplatedEntry)resource).getAllConfigResources());
            } else {
                result.add(resource);
            }
        }
        return result;
    }
	

    
    /**
     * Both notifyObservers forms call setChanged first, because java.util.Observable skips
     * notification when the changed flag is not set.
     */
    static class ResourceOwnerObservable extends Observable {
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}

    }
}
