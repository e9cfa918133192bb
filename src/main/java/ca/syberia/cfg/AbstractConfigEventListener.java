/*
 * Supplies empty pre- and post-processing hooks for an internalized apply, so a subclass overrides
 * only the hook it needs.
 */
package ca.syberia.cfg;

public abstract class AbstractConfigEventListener implements ConfigEventListener
{
	public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
	{
		
	}
	
	public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
	{
		
	}

	
	
}
