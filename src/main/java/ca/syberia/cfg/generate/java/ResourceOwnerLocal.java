package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns child resources keyed by URI. Subclasses fill them in addResources, which init calls, and
 * the RDF, view and registration passes then walk them in that order.
 */
public abstract class ResourceOwnerLocal<F extends ResourceOwnerFactory> extends AbstractResourceOwner
{
  /**
   * Insertion order is kept, so children are emitted in the order addResources added them.
   * Re-adding a URI replaces the resource but keeps its first position.
   */
  private final Map<NmxField, Resource> m_resources = new LinkedHashMap<NmxField, Resource>();
  private final NmxField m_type;
  private final int m_typeIndex;
  private NmxField m_viewCompositeUri;

  protected ResourceOwnerLocal(NmxField uri, NmxField type, int typeIndex, Label label)
  {
    this(getInstrumentId(uri), uri, type, typeIndex, label);
  }

  protected ResourceOwnerLocal(InstrumentId id, NmxField uri, NmxField type, int typeIndex, Label label)
  {
    super(id, uri, label);
    // Rejected here, so getType never returns null.
    if (type==null)
      throw new IllegalArgumentException("Type must be defined!");
    m_type = type;
    m_typeIndex = typeIndex;
  }

  /**
   * Without a view the view URI stays null, and addMyViewRdf then hands children the default
   * parent view instead of creating one.
   */
  public void init(boolean hasView, F factory)
  {
    init(hasView ? AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri()) : null, factory);
  }

  @Override
  public void register()
  {
    // This owner is registered before any of its children.
    super.register();
    for (NmxField uri : getResources())
    {
      Resource resource = getResource(uri);
      resource.register();
    }
  }

  /**
   * The view URI is set before loadResources, so addResources can already read getViewUri.
   */
  protected void init(NmxField viewCompositeUri, F factory)
  {
    setViewUri(viewCompositeUri);
    loadResources(factory);
  }

  protected void setViewUri(NmxField viewUri)
  {
    m_viewCompositeUri = viewUri;
  }

  public NmxField getViewUri()
  {
    return m_viewCompositeUri;
  }

  /**
   * Determines the type of owner being generated.
   * @return the type of this owner.
   */
  public NmxField getType()
  {
    return m_type;
  }

  /**
   * @return This returns the index associated with the type, for those
   * types that have an index.
   */
  public int getTypeIndex()
  {
    return m_typeIndex;
  }

  @Override
  public synchronized void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri)
  {
    ProgressMonitor monitor = null;
    if (Log.isDebug())
      monitor = new ProgressMonitor("Add RDF for " + getUri());

    // A null parent marks a top-level owner that is linked to no parent.
    if (parentResourceUri != null)
      rdf.addPart(parentResourceUri, getUri());    

    // Order: own metadata, then RDF for plain children plus part links to every child, then owner
    // children add their own RDF in the loop below.
    addMyFreshRdf(rdf);
    addResourcesFreshRdf(rdf, getResources());

    Collection<NmxField> resources = getResources();

    // Integer division, e.g. 3 resources give 33 each for 99 in all, so setDone below closes the
    // gap. Zero resources skip the division.
    int percentPerResource = resources.size() > 0 ? (100 / resources.size()) : 0;
    for(NmxField uri : resources)
    {
      Resource resource = getResource(uri);
      // Owners add their own RDF; plain resources were already added above
      if (resource.isOwner())
        resource.addRdf(rdf, getUri());
      if (monitor != null)
        monitor.incrementPercentDone(this, percentPerResource, false);
    }
    
    if (monitor != null && !monitor.isDone())
      monitor.setDone(this);
  }

  @Override
  public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView)
  {
    ProgressMonitor monitor = null;
    if (Log.isDebug()) 
      monitor = new ProgressMonitor("Add View RDF for " + getUri());

    NmxField myViewUri = addMyViewRdf(rdf, viewGuru, defaultParentView);

    // Null only when this owner has no view and no default parent; children then add no view RDF.
    if (myViewUri != null) 
    {
      Collection<NmxField> resources = getResources();
      addResourcesViewRdf(rdf, viewGuru, myViewUri, resources);
    }
    if (monitor != null)
      monitor.setDone(this);
  }

  protected void addResourcesViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField myViewUri, Collection<NmxField> resources)
  {
    for (NmxField uri : resources)
    {
      Resource resource = getResource(uri);
      resource.addViewRdf(rdf, viewGuru, myViewUri);
    }
  }

  /**
   * Returns the view children attach to: this owner's own view if set, otherwise
   * defaultParentView.
   */
  protected NmxField addMyViewRdf(ConfigurationRdfModel viewRdf, ViewGuru viewGuru, NmxField defaultParentView)
  {
    NmxField parentView = viewGuru.determineParentView(getType(), getTypeIndex(), getUri(), getViewUri(), defaultParentView);
    NmxField myViewUri = getViewUri();
    if (myViewUri != null)
    {
      setViewComposite(viewRdf, myViewUri);
      // With no parent view, this view is tied directly to this owner's model instead of being
      // placed in a composite.
      if (parentView != null)
      {
        int order = determineOrder(viewRdf, viewGuru, parentView, myViewUri, getType());
        viewRdf.addViewToComposite(parentView, myViewUri, getUri(), order);
      }
      else
        viewRdf.setModelForView(myViewUri, getUri());

      Label label = getLabel();
      if (label != null)
        viewRdf.setLabel(myViewUri, label);
    }
    else
      myViewUri = defaultParentView;
    return myViewUri;
  }

  /**
   * Defines the order for this view.  Override to determine to apply your own
   * order calculation.<br/>
   * The default is to return the value from ViewGuru.determineOrder().
   * @param rdf The model into which the order may be inserted.
   * @param viewGuru The view guru being used to determine views.
   * @param parentView The parent view being determined, and into which
   * my view would be embedded.
   * @param myViewUri My view.
   * @param type My type.
   * @return The order number.
   */
  protected int determineOrder(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField parentView, NmxField myViewUri, NmxField type)
  {
    return viewGuru.determineOrder(rdf, parentView, getUri(), type, myViewUri, 0);
  }

  /**
   * Allows overriding the way this composite is used.
   * If not overridden, the default will be to call rdf.setViewComposite(myViewUri).
   * @param rdf The model into which the rdf may be added.
   * @param myViewUri My view.
   */
  protected void setViewComposite(ConfigurationRdfModel rdf, NmxField myViewUri)
  {
    rdf.setViewComposite(myViewUri);
  }


  /**
   * Only non-owner children add their RDF here; owner children add theirs in addRdf.
   */
  protected void addResourcesFreshRdf(ConfigurationRdfModel result, Collection<NmxField> resources)
  {
    for (NmxField uri : resources)
    {
      Resource resource = getResource(uri);
      if (!resource.isOwner())
      {
        addConfigResourceRdf(result, resource);
      }
      // A child with a null URI still adds its RDF but gets no part link.
      if (resource.getUri() != null)
        result.addPart(getUri(), resource.getUri());
    }
  }

  protected void addMyFreshRdf(ConfigurationRdfModel rdf)
  {
    addMetadata(rdf);
  }

  /**
   * A failure is logged and that resource skipped, so the remaining resources are still added.
   */
  private void addConfigResourceRdf(ConfigurationRdfModel rdf, Resource resource)
  {
    try
    {
      resource.addRdf(rdf, getUri());
    }
    catch (Exception e)
    {
      Log.error(this, 92, "Could not get RDF for " + resource.getUri(), e);
    }
  }

  protected void loadResources(F factory)
  {
    addResources(factory);
  }

  protected abstract void addResources(F factory);

  /**
   * A null group is ignored. Otherwise it is stored and also registered in the resource registry.
   */
  protected void addResourceGroup(ResourceOwner resourceGroup)
  {
    if (resourceGroup != null)
    {
      m_resources.put(resourceGroup.getUri(), resourceGroup);
      getResourceRegistry().registerResource(resourceGroup);      
    }
  }

  protected void addConfigurableResource(ValueResource resource)
  {
    // resource must not be null; its URI is read without a check.
    m_resources.put(resource.getUri(), resource);
    getResourceRegistry().registerResource(resource);
  }

  public Collection<NmxField> getResources()
  {
    // Live key view in insertion order, not a copy.
    return m_resources.keySet();
  }

  public Resource getResource(NmxField uri)
  {
    // Returns null for a URI that was never added.
    return m_resources.get(uri);
  }
}
