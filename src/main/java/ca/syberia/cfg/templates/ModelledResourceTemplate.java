/*
 * A template that gets its base type and base type index by looking up its base URI in the RDF
 * model returned by a getter.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.RdfGetter;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public class ModelledResourceTemplate extends AbstractTemplate
{
  private final RdfGetter m_getter;

  public ModelledResourceTemplate(InstrumentId id, RdfGetter getter,
      NmxField baseUri, NmxField ownerUri)
  {
    super(id, baseUri, ownerUri);
    m_getter = getter;
  }

  /**
   * The model is fetched from the getter on each call rather than kept, so each lookup uses
   * whatever model the getter returns at that moment.
   */
  private ConfigurationRdfModelReadOnly getRdf()
  {
    return m_getter.getRdf();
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
