/*
 * ResourceOwnerLocal whose children come only from the parts an RDF model lists under its URI, the
 * model being fetched from an RdfGetter each time it is needed. addResources turns each part
 * without subparts into a non-modifiable ConfigResource and each part with subparts into a nested
 * owner that shares the same getter, so the owner tree follows the part tree. addMyFreshRdf marks
 * the owner's URI and every part below it as not modifiable.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;

public class RdfDefinedResourceOwner<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F>
{
private final RdfGetter m_rdfGetter;


//************************************************************************

public RdfDefinedResourceOwner(NmxField uri, Label label, F factory)
{
    // Default getter wraps the schema model in a new ResourceInfoReadOnly on every getRdf call.
    this(new RdfGetter() {
	public ConfigurationRdfModelReadOnly getRdf() {
	    return new ResourceInfoReadOnly(SchemaFinder.get().getRdf());
	}}, uri, label, factory);
}


public RdfDefinedResourceOwner(RdfGetter rdfGetter, NmxField uri, Label label, F factory)
{
    // Type and index are read from the getter's model before m_rdfGetter is assigned, hence the
    // direct rdfGetter calls.
    super(uri, rdfGetter.getRdf().getType(uri), rdfGetter.getRdf().getIndex(uri), label);
    m_rdfGetter = rdfGetter;
    init(true, factory);
}


//************************************************************************

protected void addMyFreshRdf(ConfigurationRdfModel rdf)
{ setTreeNotModifiable(rdf, getUri()); }


/**
 * Leaf parts are marked directly; a part that has subparts is marked by the recursive call, which
 * also marks everything beneath it.
 */
private void setTreeNotModifiable(ConfigurationRdfModel rdf, NmxField uri)
{
    rdf.setModifiable(uri, false);
    Collection<NmxField> parts = rdf.getParts(uri);
    for (NmxField part : parts) {
	Collection<NmxField> subparts = rdf.getParts(part);
	if (subparts.isEmpty()) {
	    rdf.setModifiable(part, false);
	}
	else {
	    setTreeNotModifiable(rdf, part);
	}
    }
}


//************************************************************************

protected void addResourcesFreshRdf(ConfigurationRdfModel result, Collection<NmxField> resources) {}


protected void addResources(F factory)
{
    ConfigurationRdfModelReadOnly rdf = getRdf();
    Collection<NmxField> parts = rdf.getParts(getUri());
    for (NmxField part : parts) {
	Collection<NmxField> subparts = rdf.getParts(part);

	// A part with no subparts is a leaf and becomes a resource; otherwise it becomes a nested
	// owner built with the same getter and factory.
	if (subparts.size() < 1) {
	    ConfigResource resource = ResourceFactory.loadConfigResource(part, rdf, part);
	    resource.setModifiable(false);
	    addConfigurableResource(resource);
	}
	else {
	    Label label = rdf.getLabel(part);
	    ResourceOwner owner = new RdfDefinedResourceOwner<F>(m_rdfGetter, part, label, factory);
	    addResourceGroup(owner);
	}
    }
}


//************************************************************************

private ConfigurationRdfModelReadOnly getRdf()
{ return m_rdfGetter.getRdf(); }

}
