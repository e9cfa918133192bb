/*
 * Keeps the configuration as an in-memory ResourceInfo triple store and hands it to the subclass's
 * write and read hooks. reset starts an empty store, and load replaces the store with what read
 * returns. addConfig merges each owner's data triples, plus its metadata when the flag is set.
 * removeConfig prunes a resource together with its parts, and save writes the whole store. The
 * store is unset until reset or load succeeds, so one of them must run before addConfig or
 * removeConfig touch it.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractConfigSaver implements ConfigSaver
{
    /* current in-memory configuration */
    private ResourceInfo m_config;

    private final boolean m_includeMetadata;

    /**
     * Constructs a Config Saver
     * @param includeMetadata true if metadata (like labels) should be saved as well
     */
    public AbstractConfigSaver( boolean includeMetadata )
    {
        m_includeMetadata = includeMetadata;
    }

    /** write the config out */
    protected abstract void write( TriplesBundle rdf ) throws Exception;

    /** read the config in and return the rdf */
    protected abstract TriplesBundle read() throws IOException;

    public boolean isIncludeMetadata()
    {
        return m_includeMetadata;
    }

    public void reset()
    {
        // Replaces any earlier store, so everything added before the reset is dropped.
        m_config = new ResourceInfo( 2000 );
    }

    public void save() throws Exception
    {
        // The metadata flag was already applied when owners were added, so the whole store is
        // written here unfiltered.
        write( getConfig() );
    }

    public void save( ResourceInfo rdf ) throws Exception
    {
        if( isIncludeMetadata() )
            write( rdf );
        else
        {
            // Without metadata, only the data triples of the given bundle are written.
            TriplesBundle data = rdf.getDataTriples();
            write( data );
        }
    }

    public void addConfig( ResourceOwner owner )
    {
        TriplesBundle data = owner.getData();
        if( data != null )
        {
            for( Iterator i = data.getTriples().iterator() ; i.hasNext() ; )
            {
                Triple triple = (Triple)i.next();

                // Only the subject and object of each data triple reach the store, through
                // setValue; the triple's predicate is not passed on.
                m_config.setValue( triple.getSubjectField() ,
                                  triple.getObjectField() );
            }
        }

        if( isIncludeMetadata() )
        {
            // Metadata triples are copied whole, and only when metadata is enabled.
            TriplesBundle metadata = owner.getMetadata();
            if( metadata != null )
                m_config.addTriples( metadata.getTriples() );
        }

    }

    public void removeConfig( NmxField resourceUri )
    {
        // First drops every triple that lists this resource as a DC_HAS_PART object, detaching it
        // from its parents, then removes the resource itself and, recursively, its parts.
        m_config.removeTriples(
                m_config.getWithPredicateObject( PredefinedTokens.DC_HAS_PART , resourceUri ) );
        removeResourceAndParts( resourceUri );
    }

    private void removeResourceAndParts( NmxField resourceUri )
    {
        for( Iterator i = m_config.getWithSubject( resourceUri ).iterator() ; i.hasNext() ; )
        {
            Triple triple = (Triple)i.next();
            // The triple's subject is resourceUri itself, so the part lookup repeats once for each
            // triple about the resource.
            List partUris = m_config.getPartsForResource( triple.getSubjectField() );

            for( Iterator j = partUris.iterator() ; j.hasNext() ; )
            {
                NmxField partUri = (NmxField)j.next();
                removeResourceAndParts( partUri );
            }
        }
        // The subject is removed only after all of its parts have been handled.
        m_config.removeSubject( resourceUri );
    }

    public void load() throws IOException
    {
        // The store is assigned only if read returns; if read throws, the previous store, or none,
        // is kept.
        m_config = new ResourceInfo( read() );
    }

    public TriplesBundle getConfig()
    {
        return m_config;
    }
}
