package ca.syberia.rdf.cache;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.NmxRdfModelReadOnly;

/**
 * One lookup per subject on a model, for {@link RdfQueryCache}.
 */
public interface RdfQuery
{
  /**
   * @return the answer for the subject, or null
   */
  NmxField get(NmxRdfModelReadOnly model, NmxField subject);
}
