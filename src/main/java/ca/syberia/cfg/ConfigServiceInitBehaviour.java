package ca.syberia.cfg;

/**
 * Provides control of the initialization and startup for
 * a ConfigService.
 * 
 */


public interface ConfigServiceInitBehaviour
{
  /**
   * Custom init-after-system-startup logic goes here.
   * 
   * @return flag: are we properly initialized?
   */
  public boolean initAfterSystemStartupComplete(InstrumentConfigService service);
  
  
  /**
   * Hook for implementors to clean up state held in memory
   * when the config service shuts down.
   */
  public void configServiceShutdown();
  
  
  /**
   * Indicates whether the init that follows system startup has
   * completed for the given service.
   * 
   * @return flag: are we ready to use?
   */
  public boolean isInitAfterSystemStartupComplete(InstrumentConfigService service);
}
