/*
 * The contract for each node JavaConfigurationGenerator turns into RDF. Each node gives its
 * identity, type, type index and label, and writes itself in two steps: addRdf for data and
 * metadata under an optional parent, and addViewRdf for placing it in the views. The generator
 * calls register on the root owner first.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

public interface Resource
{
	public void register();
	
	public boolean isOwner();
	
	public boolean isBasedOnTemplate();
	
	public boolean hasChildren();

	public NmxField getUri() ;

	public NmxField getType();
	
	public int getTypeIndex();
	
	public Label getLabel();

	/**
	 * @param parentResourceUri uri of parent, null if no parent
	 */
	public void addRdf( final ConfigurationRdfModel rdf, final NmxField parentResourceUri );

	public void addViewRdf( final ConfigurationRdfModel rdf, final ViewGuru viewGuru, final NmxField defaultParentView );

	public NmxField getViewUri();
	
	public InstrumentId getInstrumentId();
}
