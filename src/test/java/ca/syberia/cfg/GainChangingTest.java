package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import org.junit.After;
import org.junit.Before;

/**
 * A test on the start's instrument service that may change the gain, with two recorders to
 * listen or observe; the gain is given back afterwards.
 */
public abstract class GainChangingTest
{
  protected final Recorder m_synchronous = new Recorder();
  protected final Recorder m_asynchronous = new Recorder();
  protected InstrumentConfigService m_service;
  protected NmxField m_gain;

  @Before
  public void rememberGain() throws Exception
  {
    RunningProgram.url();
    m_service = ConfigServiceFinder.get();
    m_gain = m_service.getValue(RulesTest.GAIN);
  }

  @After
  public void restoreGain() throws Exception
  {
    m_service.setValue(RulesTest.GAIN, m_gain);
  }
}
