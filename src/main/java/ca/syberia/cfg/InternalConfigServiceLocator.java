/*
 * Answers lookups for this process's instrument id, global configuration service and configuration
 * schema; the id and service are fixed at construction.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.SuperRdfReader;
import ca.syberia.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The service locator this process installs in GlobalServiceLocator: the instrument it runs as,
 * the configuration schema (read once from ConfigSchema.SCHEMA_FILE) and the global service.
 */
public class InternalConfigServiceLocator implements ConfigServiceLocator
{
  private final InstrumentId m_myInstrumentId;
  private final GlobalConfigService m_global;
  /**
   * Null until a getSchema call loads it.
   */
  private NmxRdfModelReadOnly m_schema;

  public InternalConfigServiceLocator(InstrumentId myInstrumentId, GlobalConfigService global)
  {
    m_myInstrumentId = myInstrumentId;
    m_global = global;
  }

  public InstrumentId getMyInstrumentId()
  {
    return m_myInstrumentId;
  }

  public GlobalConfigService getGlobalConfigService()
  {
    return m_global;
  }

  /**
   * Synchronized so concurrent first calls parse the schema only once. If loading fails, the error
   * is logged and null is returned; m_schema stays null, so the next call tries again.
   */
  public synchronized NmxRdfModelReadOnly getSchema()
  {
    if (m_schema == null)
    {
      try (InputStream in = new BufferedInputStream(ConfigSchema.class.getResourceAsStream(ConfigSchema.SCHEMA_FILE)))
      {
        m_schema = RdfModelFactory.loadNmxRdfModel(new SuperRdfReader().read(in));
      }
      catch (Exception e)
      {
        Log.error(this, 1, "Could not read the schema " + ConfigSchema.SCHEMA_FILE, e);
      }
    }
    return m_schema;
  }
}
