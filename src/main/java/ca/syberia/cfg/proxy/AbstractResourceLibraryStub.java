/*
 * Gives a minimal ResourceLibrary that carries only a URI and an identity: getUri returns the URI
 * given to the constructor, getInstrumentId asks MyInstrumentId.get(), and isOwner reports true.
 * Every other method declared here throws UnsupportedOperationException with one shared message.
 * An instance therefore works only where a caller needs nothing beyond those three queries. The
 * only state is the URI, fixed at construction.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.templates.ResourceLibrary;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;

public abstract class AbstractResourceLibraryStub implements ResourceLibrary {
    /**
     * One shared message for every throwing method, so any such exception from this class reads
     * the same whatever member was called.
     */
    private static final String EXCEPTION_MESSAGE = "Should not be calling this method on a stub";
    
    /**
     * Set once in the constructor with no null check, so a null URI is stored and later returned
     * unchanged by getUri.
     */
    private final NmxField m_uri;
    
    /**
     * Constructor
     * @param uri the URI of this resource.
     */
    public AbstractResourceLibraryStub(NmxField uri) {
        m_uri = uri;
    }
    
    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getInstrumentId()
     */
    @Override
    public InstrumentId getInstrumentId() {
        // Looked up on each call rather than cached, so the result follows whatever
        // MyInstrumentId.get() returns at that moment.
        return MyInstrumentId.get(); // use myId as this is us
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getUri()
     */
    @Override
    public NmxField getUri() {
        return m_uri;
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#isOwner()
     */
    @Override
    public boolean isOwner() {
        // No argument or state is consulted, so any ownership check made against this stub passes.
        return true;  // claim to own everything
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#addRdf(ca.syberia.cfg.ConfigurationRdfModel, ca.syberia.field.NmxField)
     */
    @Override
    public void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri) {
        // Fails instead of adding nothing to the model, so a stub that reaches RDF building shows
        // up as an exception rather than as silently missing triples.
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }
    
    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#addViewRdf(ca.syberia.cfg.ConfigurationRdfModel, ca.syberia.cfg.ViewGuru, ca.syberia.field.NmxField)
     */
    @Override
    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getLabel()
     */
    @Override
    public Label getLabel() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getResources()
     */
    @Override
    public Collection<NmxField> getResources() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.Template#getTemplateOwnerUri()
     */
    @Override
    public NmxField getTemplateOwnerUri() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getType()
     */
    @Override
    public NmxField getType() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getTypeIndex()
     */
    @Override
    public int getTypeIndex() {
        // Throws rather than returning a sentinel such as 0 or -1, so a caller cannot mistake this
        // stub for a library with a real type index.
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#getViewUri()
     */
    @Override
    public NmxField getViewUri() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.ResourceLibrary#hasChildren()
     */
    @Override
    public boolean hasChildren() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.templates.Template#isBasedOnTemplate()
     */
    @Override
    public boolean isBasedOnTemplate() {
        throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
    }
}
