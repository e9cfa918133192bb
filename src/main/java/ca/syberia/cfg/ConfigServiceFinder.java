package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;

/**
 * Static accessors for the global and per-instrument ConfigServices.
 *
 */


public class ConfigServiceFinder
{
  private ConfigServiceFinder() {}
  
  
  public static final GlobalConfigService getGlobal()
  {
    // The installed service locator must be a ConfigServiceLocator, or this cast throws
    // ClassCastException.
    return ((ConfigServiceLocator)GlobalServiceLocator.getServiceLocator()).getGlobalConfigService();
  }
  
  
  public static final InstrumentConfigService get()
  {
    // Uses the instrument this process runs as.
    return get(MyInstrumentId.get());
  }
  
  
  public static final InstrumentConfigService get(InstrumentId instrumentId)
  {
    return ((ConfigServiceLocator)GlobalServiceLocator.getServiceLocator()).getGlobalConfigService().getConfigService(instrumentId);
  }
  
  
  /**
   * Find the value of the given resource in the system.
   */
  public static final NmxField getValue(NmxField uri)
  {
    // Looks across all instruments through the global service, whereas the two methods below look
    // only at the local instrument.
    return getGlobal().getValue(uri);
  }
  
  
  public static final NmxField getValueByName(NmxField resourceName)
  {
    return get().getValueByName(resourceName);
  }
  
  
  public static final NmxField getValueByType(NmxField nmxType)
  {
    // The value of the single resource of the given type in the local instrument's model.
    return get().getValue(get().getRdf().getResource(nmxType));
  }
}
