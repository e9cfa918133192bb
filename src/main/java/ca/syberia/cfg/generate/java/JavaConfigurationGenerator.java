/*
 * Builds the configuration RDF model from the tree of Java resources that the factory's root owner
 * heads. Work is done only on the first successful generate call; later calls return null. It
 * makes the root owner and initialises the guru, then tries the cache, which this class never has.
 * It registers the root either way. On a cache miss it builds a fresh model in a fixed order:
 * subclass external metadata, then root view composites, then the root resource's data and views.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.ConfigurationGenerator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.util.Collection;

/** @hidden
* Constructs DO model from Java.
* This is a rather simple constructor.  Resources are responsible for sub-resources.
* This general class mostly accepts the root owner and adds it
*/
public class JavaConfigurationGenerator implements ConfigurationGenerator
{
	private final ResourceOwnerFactory m_factory;
	
	/**
	 * Set only after a model has been obtained. An exception leaves it false, so the next call
	 * tries again.
	 */
	private volatile boolean m_rdfLoaded;
	
	public JavaConfigurationGenerator( final ResourceOwnerFactory factory )
	{
		m_factory = factory;
	}

	@Override
	public NmxField getRootName()
	{
		return m_factory.getRootName();
	}
	
	protected void addExternalMetadata( final ConfigurationRdfModel rdf )
	{
		//nothing
	}
	
	@Override
	public ConfigurationRdfModel generate( ProgressMonitor monitor,  final ViewGuru guru, File cacheDirectory, long lastModified )
	{
		try
		{
			ResourceOwner rootOwner = null;
			if( !m_rdfLoaded )
			{
				rootOwner = m_factory.createRootOwner();
				ConfigurationRdfModel rdf = null;
				guru.init();
				monitor.incrementPercentDone( this, 40, false  );	
				try
				{	
					// The root owner is registered on a cache hit too.
					rdf = loadCache( cacheDirectory, guru.getInstrumentId(), lastModified );
					// Called whether or not the cache returned a model.
					rootOwner.register();
					if( rdf == null )
					{
						rdf = getFreshRdf( monitor, rootOwner, guru );
					}
					// Set on a cache hit too, so the cached model is also returned just once.
					m_rdfLoaded = true;   // assume processed
					rootOwner = null; // don't need cached reference
				}
				catch( Exception e )
				{
					Log.error( this, 22, "Could not get RDF for " + ( rootOwner == null ? null : rootOwner.getUri() ), e );
				}
				// On failure this is null, or the cached model if register threw after a cache
				// hit.
				return rdf;
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if( monitor != null )
			{
				// Runs on every path, so the monitor is marked done even after an exception or a
				// repeat call.
				monitor.setDone( this );
			}
		}

	}
	
	@Override
	public void cache( RdfModelReadOnly triples, File directory, InstrumentId id )
	{
	  //base does nothing
	}
	
	@Override
	public void clearCache( final File cacheDirectory, final InstrumentId id )
	{
		//nothing.
	}

	@Override
	public boolean isLoadedWithCache()
	{
		return false;
	}
	
	 /**
	  * @return model or null. If null, do a fresh model.  
	  * 		generate registers the root owner's resources either way.
	  */
	protected ConfigurationRdfModel loadCache( File dir, InstrumentId id, long lastModified )
	{
		// No cache in this class, so generate always builds a fresh model.
		return null;
	}

	/**
	 * Guaranteed to be called once per call to generate.
	 * Guaranteed root owner is created and registered.
	 */
	protected ConfigurationRdfModel  getFreshRdf( ProgressMonitor monitor,  ResourceOwner root, final ViewGuru guru  )
	{
		// only part of the model is generated here
		final ConfigurationRdfModel rdf = new ResourceInfo();
		// Subclass metadata goes into the model before any view or resource triples.
		addExternalMetadata( rdf );
		
		addRootViewRdf( rdf, guru );
		addFreshRdf( monitor, root, rdf, guru.getEntryPoint(), guru );
		
		return rdf;
	}

	private void addFreshRdf( final ProgressMonitor monitor, Resource resource, final ConfigurationRdfModel rdf, final NmxField defaultParentView, final ViewGuru guru )
	{
		// The root has no owner, so addRdf receives a null parent and adds no part link.
		addFreshRdf( monitor, null, resource, rdf, defaultParentView, guru );
	}
	
	private void addFreshRdf( final ProgressMonitor monitor, ResourceOwner owner, Resource resource, final ConfigurationRdfModel rdf, final NmxField defaultParentView, final ViewGuru guru )
	{
		// placing
		resource.addRdf( rdf, owner == null ? null : owner.getUri() );

		monitor.setPercentDone( this, 45 );
		monitor.reportProgress( this, Log.DEBUG, "Done data" );

		// View triples are written only when there is a guru and it has views enabled.
		if( guru != null && guru.isViewEnabled() )
		{
			addViewRdf( resource, rdf, defaultParentView, guru );
		}
	}

	private void addRootViewRdf( final ConfigurationRdfModel rdf, final ViewGuru guru )
	{
		if( guru == null || !guru.isViewEnabled() )
		{
			return;
		}

		final NmxField entryPoint = guru.getEntryPoint();
		// The entry point is declared first and then removed from the collections, so the loops do
		// not handle it again.
		rdf.setViewComposite( entryPoint );

		Collection<NmxField> views = guru.getDefinedViewComposites();
		views.remove( entryPoint );
		for( final NmxField element : views )
		{
			rdf.setViewComposite( element );
		}

		rdf.setLabel( entryPoint, guru.getEntryPointLabel() );

		views = guru.getViews();
		views.remove( entryPoint );
		for( final NmxField view : views )
		{
			NmxField parent = guru.getViewComposite( view );
			// Views with no composite of their own hang directly under the entry point.
			if( parent == null )
			{
				parent = entryPoint;
			}
			// Only views the model already knows as views get a label and an ordered place under
			// their parent.
			if( rdf.isView( view ) )
			{
				addViewRdf( rdf, guru, parent, view );
			}
		}
	}

	private void addViewRdf( final ConfigurationRdfModel rdf, final ViewGuru guru, final NmxField parentView, final NmxField viewUri )
	{
		setLabel( rdf, guru, viewUri );
		final NmxField resourceUri = rdf.getModelForView( viewUri );
		// Views use -1 as the starting order here, while ConfigResource uses 0 for its items.
		final int order = guru.determineOrder( rdf, parentView, resourceUri, viewUri, -1 );

		rdf.addOrderedPart( parentView, viewUri, order );
	}

	private void setLabel( final ConfigurationRdfModel rdf, final ViewGuru guru, final NmxField view )
	{
		// The label is set only if the guru has one for this view.
		final NmxField label = guru.getLabel( view );
		if( label != null )
		{
			rdf.setLabel( view, label );
		}
	}

	protected void addViewRdf( final Resource resource, final ConfigurationRdfModel rdf, final NmxField defaultParentView, final ViewGuru guru )
	{
		// placing
		final ProgressMonitor monitor = new ProgressMonitor( "Add View RDF for " + resource.getUri() );
		resource.addViewRdf( rdf, guru, defaultParentView );
		monitor.setDone( this );
	}
	
	public ResourceOwnerFactory getFactory()
	{
		return m_factory;
	}
}
