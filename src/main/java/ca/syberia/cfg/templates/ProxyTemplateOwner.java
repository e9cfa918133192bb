/*
 * An abstract template owner whose templates read their base type from the RDF of a proxied owner
 * that a subclass supplies. When it writes its own RDF, it also marks its URI as having no limit
 * on entries.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.RdfGetter;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

public abstract class ProxyTemplateOwner extends AbstractTemplateOwner
{
	public ProxyTemplateOwner(NmxField relUri, Label label)
	{
		super(relUri, label);
	}

  protected abstract RdfGetter getProxiedResourceOwner();

  protected Template createTemplate(NmxField ownerUri)
  {
    // The proxied owner is the template's RdfGetter, and the template model URI becomes the
    // template's base URI.
    return new ModelledResourceTemplate(getInstrumentId(), getProxiedResourceOwner(),
        getTemplateModelUri(), ownerUri);
  }

  @Override
  protected void addMyFreshRdf(ConfigurationRdfModel rdf)
  {
    super.addMyFreshRdf(rdf);
    // This runs after the superclass has added its RDF.
    rdf.setMaxEntriesInfinite(getUri());
  }
}
