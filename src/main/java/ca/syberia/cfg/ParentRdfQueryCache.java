/*
 * RdfQueryCache whose query gets a subject's parent from the read-only model, letting ancestor
 * walks go through the cache.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.cache.RdfQuery;
import ca.syberia.rdf.cache.RdfQueryCache;

public class ParentRdfQueryCache extends RdfQueryCache
{
public ParentRdfQueryCache(NmxRdfModelReadOnly rdf)
{ super(new GetParentRdfQuery(), rdf); }


static final class GetParentRdfQuery implements RdfQuery
{
public NmxField get(NmxRdfModelReadOnly model, NmxField subject)
{ return model.getParent(subject); }

}
}
