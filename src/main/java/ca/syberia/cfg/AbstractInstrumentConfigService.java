/*
 * Serves one instrument's configuration: changes are proposed to the root owner, checked,
 * accepted, and later committed and persisted through a ConfigSaver. submitEquivalentChanges first
 * has the root internalize external triples, then takes the same path as submitChanges.
 * submitChanges runs propose (cross proposals included), a global consistency check and accept,
 * and joins the collected messages into its reply. commitChanges empties the saver, commits from
 * the root and then saves. init registers the service, loads the saved config and creates the
 * root; isReady reports false while no root is set, and getFreshRdf refuses to run until then.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractInstrumentConfigService
extends AbstractConfigService implements InstrumentConfigService
 {

    private ResourceOwnerFactory     m_factory;
    private InstrumentResourceRegistry           m_registry;
    /**
     * Null until init or setRoot assigns it; every propose, internalize, accept and commit goes
     * through this owner.
     */
    private ResourceOwner            m_root;
    private final InstrumentId       m_instrumentId;
    /**
     * Fixed at construction; the commit paths reset it, fill it through the commit and save it.
     */
    private final ConfigSaver        m_saver;
    private final boolean            m_defaultView;

    public AbstractInstrumentConfigService( InstrumentId id                         ,
                                            InstrumentResourceRegistry registry              ,
              ResourceOwnerFactory factory              ,
              ConfigSaver saver                         ,
              boolean defaultViewEnabled                )
{
        m_instrumentId  = id;
        m_saver     = saver;
        setResourceRegistry( registry );
        setResourceOwnerFactory( factory );
        /* indicates if we should generate the default view rdf */
        m_defaultView = defaultViewEnabled;
    }

    /**
     * @return true if default view rdf should be generated
     */
    private boolean isDefaultViewEnabled()
    {
        return m_defaultView;
    }

    public InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }

    public String getServiceName()
    {
        return "Config Service " + getInstrumentId();
    }

    public InstrumentResourceRegistry getResourceRegistry()
    {
        return m_registry;
    }

    public void setResourceRegistry( InstrumentResourceRegistry registry )
    {
        m_registry = registry;
    }

    public ResourceOwnerFactory getResourceOwnerFactory()
    {
        return m_factory;
    }

    public void setResourceOwnerFactory( ResourceOwnerFactory factory )
    {
        m_factory = factory;
    }

    public String getUriBase()
    {
        // The URI base is simply the instrument id's string form.
        return getInstrumentId().getString();
    }

    public Collection getAllResourceOwners()
    {
        // init passes this collection to addOwnerListeners, so every registered owner gets a
        // listener.
        return getResourceRegistry().getAllResources();
    }

    private void doPropose( ResourceInfo proposal , ArrayList messages ) throws ValidationException
        {
        long startTime = 0;
        if ( Log.isDebug() )
        {
            startTime = System.currentTimeMillis();
            Log.debug( this ,
                       1  ,
                       "AbstractConfigService doing propose at " + startTime );
        }

        // Cross proposals go into the same proposal before propose, so the root sees them in the
        // same pass; a fresh apply transaction is opened first.
        addCrossProposals( proposal ) ;
        getRoot().initApplyTransaction();
        getRoot().propose( proposal , messages );

        if ( Log.isDebug() )
        {
            long thisTime = System.currentTimeMillis();
            Log.debug( this ,
                       2  ,
                       "Propose took  " + ( thisTime - startTime ) );
        }
    }

    private void addCrossProposals( ResourceInfo proposal ) throws ValidationException
    {
        getRoot().addCrossProposals( proposal );
    }

    /* converts the external changes into their internal form */
    private TriplesBundle doInternalize( ResourceInfo externalChanges )
    {
        // The internal form is collected into a MetaBundle created from the external change count
        // and filled by the root's internalize.
        MetaBundle result = new MetaBundle( externalChanges.size() );

        /* perform the internalize function */
        long startTime = 0;
        if ( Log.isDebug() )
        {
            startTime = System.currentTimeMillis();
            Log.debug( this ,
                       3  ,
                       "AbstractConfigService internalize at " + startTime );
        }

        // Like propose, internalize starts a new apply transaction on the root before working.
        getRoot().initApplyTransaction();

        getRoot().internalize( externalChanges , result , null , -1  );

        if( Log.isDebug() )
        {
            long thisTime = System.currentTimeMillis();
            Log.debug( this ,
                       4  ,
                       "Internalize took  " + ( thisTime - startTime ) );
        }

        return result;
    }

    private void doConsistencyCheck( TriplesBundle theChanges , List messages )
    throws ValidationException
    {
        // The check is run through ConfigServiceFinder rather than by this service alone; a
        // ValidationException here stops the submission before accept.
        ConfigServiceFinder.get().doConsistencyCheck( theChanges , messages );
    }

    /**
     * Does nothing by default; sub-classes may override this as need be
     */
    protected void commitEvent()
    {}

    /**
     * Does nothing by default; sub-classes may override this as need be
     */
    protected void applyEvent()
    {}

    /**
     * Return true if this service is ready to handle rdf queries and submissions.
     * If not then all calls should be rejected.
     */
    public boolean isReady()
    {
        // Reads the root under the same ConfigServiceFinder lock that both commit methods hold.
        synchronized( ConfigServiceFinder.get() )
        {
            return m_root != null;
        }
    }

    /** adds a view rdf to the result passed in based on the views defined in the view guru */
    protected void addViewRdf( ResourceOwner rootOwner , ResourceInfo rdf )
    {
        // The guard is repeated here because subclasses can call this method directly, not only
        // through getFreshRdf.
        if( !isDefaultViewEnabled() )
            return;

        final NmxField entryPoint = getViewGuru().getEntryPoint();
        final ViewGuru guru = getViewGuru();
        // The entry point is declared as a composite first; removing it from the collection keeps
        // it from being declared twice.
        rdf.setViewComposite( entryPoint );

        Collection views = guru.getDefinedViewComposites();
        views.remove( entryPoint );
        for( Iterator i=views.iterator() ; i.hasNext() ; )
            rdf.setViewComposite( (NmxField)i.next() );

        rdf.setLabel( entryPoint , guru.getEntryPointLabel() );

        /* views without a composite are added to the entry point composite */
        views = guru.getViews();
        views.remove( entryPoint );
        for( Iterator i=views.iterator() ; i.hasNext() ; )
        {
            NmxField view = (NmxField)i.next();
            // Null views are skipped, and a view with no composite of its own is hung under the
            // entry point.
            if( view != null )
            {
                NmxField parent = guru.getViewComposite( view );
                if( parent == null )
                    parent = entryPoint;
                // Only views the rdf already recognises as views get a label and an ordered place
                // under their parent.
                if( rdf.isView( view ) )
                    addViewRdf( rdf , guru , parent , view );
            }
        }
        // The root owner adds its own view rdf last, after all views from the guru are placed.
        rootOwner.addViewRdf( rdf , guru , entryPoint );
    }

    private void addViewRdf( ResourceInfo rdf , ViewGuru guru , NmxField parentView , NmxField viewUri )
    {
        setLabel( rdf , guru , viewUri );

        NmxField resourceUri = rdf.getModelForView( viewUri );

        // The guru computes the position from the parent, the model resource behind the view and
        // the view itself; addOrderedPart then places the view under its parent at that position.
        int order = guru.determineOrder( rdf , parentView , resourceUri , viewUri , -1 );

        rdf.addOrderedPart( parentView , viewUri , order );
    }

    private void setLabel( ResourceInfo rdf , ViewGuru guru , NmxField view )
    {
        NmxField label = guru.getLabel( view );

        // A label is written only when the guru defines one for the view.
        if ( label != null )
            rdf.setLabel( view , label );
    }

    public synchronized String submitChanges( TriplesBundle theChanges ) throws ValidationException
    {
        if( Log.isDebug() )
            Log.debug( this,
                       7,
                       "Submitting Changes " + theChanges.toString() );

        // One list gathers messages from propose, the consistency check and accept, in that order.
        ArrayList messages = new ArrayList();
        ResourceInfo proposal = new ResourceInfo( theChanges );

        doPropose( proposal , messages );

        doConsistencyCheck( theChanges , messages );

        doAccept( messages );

        dumpCache();

        // Each message is prefixed with a newline, so two messages "a" and "b" give "\na\nb", and
        // no messages give an empty string.
        StringBuffer answer = new StringBuffer();

        for( Iterator i = messages.iterator(); i.hasNext(); )
        {
            answer.append( "\n" );
            answer.append( i.next().toString() );
        }

        // applyEvent runs only when every step succeeded; any ValidationException leaves before
        // it.
        applyEvent();

        return answer.toString();
    }

    public synchronized String submitEquivalentChanges( ResourceInfo theChanges ) throws ValidationException
    {
        if ( Log.isDebug() )
            Log.debug( this ,
                       8  ,
                       "Submitting Equivalent Changes " + theChanges.toString() );

        // The nested submitChanges call re-enters the same monitor, so internalize and submit run
        // as one locked step.
        TriplesBundle internalChanges = doInternalize( theChanges );

        return submitChanges( internalChanges );
    }

    private void doAccept( ArrayList messages ) throws ValidationException
    {
        long startTime = 0;
        if ( Log.isDebug() )
        {
            startTime = System.currentTimeMillis();
            Log.debug( this ,
                       3  ,
                       "AbstractConfigService calling accept at " + startTime );
        }

        getRoot().accept( messages );

        if( Log.isDebug() )
        {
            long thisTime = System.currentTimeMillis();
            Log.debug( this ,
                       9  ,
                       "Accept took  " + ( thisTime - startTime ) );
        }
    }

    /** Makes the in-memory config the source config */
    public final synchronized String commitChanges()
        throws CommitException
    {
        // Holds this object's monitor and then the finder's, so commits exclude isReady checks and
        // other commits.
        synchronized( ConfigServiceFinder.get() )
        {
            ArrayList messages = new ArrayList();

            // The saver is emptied first, so what doSave writes is whatever the saver holds after
            // doCommit, starting from empty.
            resetSave();

            doCommit( getRoot() , messages );

            // The reply is built before saving; if saving fails, a CommitException replaces it and
            // commitEvent does not run.
            String result = makeMessageString( messages );

            doSave();

            commitEvent();

            return result;
        }
    }

    public final synchronized String commitChanges( Resource root )
        throws CommitException
    {
        synchronized( ConfigServiceFinder.get() )
        {
            ArrayList messages = new ArrayList();
            // With no store in the saver yet, this falls back to a full commit from the root
            // instead of committing only the given resource.
            if ( getSaver().getConfig() == null )
            {
                resetSave();
                return commitChanges();
            }
            else
            {
                // Here the saver is not reset, so the existing store is kept and saved whole after
                // the given resource commits.
                doCommit( root, messages );

                String result = makeMessageString( messages );

                doSave();

                commitEvent();

                return result;
            }
        }
    }

    private String makeMessageString( ArrayList messages )
    {
        // Each message is followed by a space, so "a" and "b" give "a b ", trailing space kept.
        StringBuffer answer = new StringBuffer();
        for( Iterator i = messages.iterator() ; i.hasNext() ; )
        {
            answer.append( i.next().toString() );
            answer.append( " " );
        }
        return answer.toString();
    }

    public ConfigSaver getSaver()
    {
        return m_saver;
    }

    private void resetSave()
    {
        getSaver().reset();
    }

    private void doSave()
        throws CommitException
    {
        try
        {
            getSaver().save();
        }
        catch( Exception e )
        {
            // Any failure while saving, checked or not, reaches callers as a CommitException
            // wrapping the cause.
            throw new CommitException( "Could not save configuration" , e );
        }
    }

    /**
     * Sub-classes may override this.
     * @param root the resource to commit
     * @param messages commit messages
     * @throws CommitException If something goes horribly wrong with committing the changes
     */
    protected void doCommit( Resource root , ArrayList messages ) throws CommitException
    {
        long startTime = 0;
        if ( Log.isDebug() )
        {
            startTime = System.currentTimeMillis();
            Log.debug( this ,
                       5  ,
                       "AbstractConfigService calling commit at " + startTime );
        }

        // Commit is delegated to the resource passed in; overriding versions should keep adding to
        // the same messages list, since the caller builds its reply from it.
        root.commit( messages );

        if( Log.isDebug() )
        {
            long thisTime = System.currentTimeMillis();
            Log.debug( this ,
                       10  ,
                       "Commit took " + (thisTime - startTime) + "ms" );
        }
    }

    /**
     * Not synchronized itself; locking comes from the ResourceInfo overload it calls.
     */
    public String submitEquivalentChanges( InputStream stream )
        throws ValidationException
    {
        String submitResponse = null;
        try
        {
            TurtleReader reader = new TurtleReader();
            // The stream is parsed as Turtle into triples, which are then wrapped as external
            // changes.
            TriplesBundle model = reader.read( stream );
            submitResponse = submitEquivalentChanges( new ResourceInfo( model ) );
        }
        catch( IOException e )
        {
            if( Log.isWarning() )
                Log.warning( this,
                             20,
                             "Can't read configuration file.  Using default values: ",
                             e );
            throw new ValidationException( e );
        }
        catch( Exception e )
        {
            if( Log.isError() )
                Log.error( this,
                           21,
                           "Error parsing configuration file.  Using default values: ",
                           e );
            throw new ValidationException( e );
        }

        // submitResponse is set whenever this line runs, since both catches rethrow; trimming
        // removes the leading newline from the reply, so "\na\nb" becomes "a\nb".
        return submitResponse.trim();
    }

    protected abstract ResourceOwner createPrimaryRootOwner();

    public ResourceOwner getRoot()
    {
        return m_root;
    }

    public void setRoot( ResourceOwner root )
    {
        m_root = root;
    }

    /**
     * Generates the rootOwner, calling {@link #createPrimaryRootOwner}.
     * You should override this if you need additional configuration.
     */
    public synchronized void init()
    {
        // The service is registered with the finder before anything else, and the root owner is
        // created only after the attempt to load the saved config.
        ConfigServiceFinder.get().addConfigService( this );
        loadSavedConfig();
        m_root = createPrimaryRootOwner();
        /* by default we listen to everything */
        Collection owners = getAllResourceOwners();
        addOwnerListeners( owners );
    }

    private void loadSavedConfig()
    {
        // A missing file only logs a warning and other read errors are logged as errors; neither
        // stops init, which goes on with whatever the saver holds.
        try
        {
            getSaver().load();
        }
        catch( FileNotFoundException e )
        {
            Log.warning( this ,
                         1    ,
                         "Configuration does not exist.  Using defaults." );
        }
        catch( IOException e )
        {
            Log.error( this ,
                       2    ,
                       "Could not load configuration from file" ,
                       e    );
        }
    }

    /** Gathers fresh rdf from the root owner. */
    protected FreshRdfResult getFreshRdf()
    {
        // Before init sets the root, this throws rather than returning empty rdf.
        if( !isReady() )
            throw new IllegalStateException( "Config System not initialized yet!" );

        ResourceInfo theRdf = new ResourceInfo();
        FreshRdfResult fresh = new FreshRdfResult( theRdf );
        ResourceOwner rootOwner = getRoot();
        try
        {
            long startTime=0;
            if( Log.isDebug() )
                startTime=System.currentTimeMillis();

            // Any exception while gathering rdf is caught, so the caller gets whatever was added
            // so far with the result marked incomplete.
            rootOwner.addRdf( fresh.getRdf() , null );

            if( isDefaultViewEnabled() )
                addViewRdf( rootOwner , fresh.getRdf() );

            if( Log.isDebug() )
                Log.debug( this,
                           6,
                           "Add RDF for "+rootOwner.getUri()+" took  "+(System.currentTimeMillis()-startTime));
        }
        catch( Exception e )
        {
            fresh.setComplete( false );
            Log.error( this,
                       22,
                       "Could not get RDF for "+rootOwner.getUri(),
                       e );
        }

        return fresh;
    }
}
