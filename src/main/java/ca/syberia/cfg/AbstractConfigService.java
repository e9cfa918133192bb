package ca.syberia.cfg;

import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

public abstract class AbstractConfigService implements ConfigService
{

	/**
	 * Created once in the constructor and never replaced, so callers can hold on to it before
	 * startup finishes.
	 */
	private final ProgressMonitor m_userInterfaceReadyMonitor;

	public AbstractConfigService()
	{
		m_userInterfaceReadyMonitor = new ProgressMonitor("Initialize Configuration");
	}

	/**
	 * Implemented final to ensure that the userInterfaceReadyMonitor will always return a ProgressMonitor.
	 */
	public final ProgressMonitor getUserInterfaceReadyMonitor()
	{
		return m_userInterfaceReadyMonitor;
	}

	/**
	 * Marks the monitor done, which tells anyone waiting on it that this service's user interface
	 * can be used.
	 */
	public void initAfterSystemStartupComplete()
	{
		m_userInterfaceReadyMonitor.setDone(this, Log.INFO, getServiceName() + " user interface ready to use");
	}
	
	/**
	 * Calls {@link #getRdf(ProgressMonitor)} without a progress monitor.
	 */
	public final ConfigurationRdfModelReadOnly getRdf()
	{
		return getRdf(null);
	}
}
