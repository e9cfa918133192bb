package ca.syberia.cfg.templates;

import ca.syberia.cfg.RdfGetter;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * Base type and index are read from the RDF at the base URI on every call rather than stored.
 */
public class ModelledResourceTemplate extends AbstractTemplate
{
  public ModelledResourceTemplate(InstrumentId id, RdfGetter getter,
      NmxField baseUri, NmxField ownerUri)
  {
    super(id, getter, baseUri, ownerUri);
  }

  public NmxField getBaseType()
  {
    return getRdf().getType(getBaseUri());
  }

  public int getBaseTypeIndex()
  {
    return getRdf().getIndex(getBaseUri());
  }
}
