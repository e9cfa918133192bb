/*
 * Checks the observers of the start's instrument service as a change to the gain reaches them.
 * Synchronous accept observers are called on the caller's thread, and their reply joins the
 * responses that apply or propose return. Asynchronous ones hear on the notifier thread, and
 * observers on an ancestor hear a descendant's change. The service, the two recorders and the
 * gain's old value m_gain are inherited from GainChangingTest. Each test gives the synchronous
 * recorder a reply first, and afterwards both recorders are removed from every resource a test may
 * have used.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.RdfModelFactory;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Value, propose and template-owner observers on the start's instrument service.
 */
public class ObserversTest extends GainChangingTest
{
  /**
   * These are the gain's parent group, the configuration root and the channels template owner, all
   * under the start's instrument.
   */
  static final NmxField ACQUISITION = NmxFieldFactory.loadResource(StartTest.ID + "/config/acquisition");
  static final NmxField ROOT = NmxFieldFactory.loadResource(StartTest.ID + "/config");
  static final NmxField CHANNELS = NmxFieldFactory.loadResource(StartTest.ID + "/config/channels");

  @Before
  public void reply()
  {
    // The synchronous recorder adds this warning to the responses of each change or proposal it
    // hears. The asynchronous recorder has no reply, so it adds nothing.
    m_synchronous.reply = new ConfigResponse(ConfigResponse.MessageType.WARNING, ConfigResponse.ActivityType.ACCEPT,
      RulesTest.GAIN, "Gain", "Heard");
  }

  @After
  public void stopObserving()
  {
    // Every recorder is removed from every resource, even where it was never added, so no observer
    // carries over to the next test on the shared service.
    for (NmxField resource : new NmxField[] { RulesTest.GAIN, ACQUISITION, ROOT, CHANNELS })
      for (Recorder recorder : new Recorder[] { m_synchronous, m_asynchronous })
        m_service.removeObserver(resource, recorder);
  }

  private String change(NmxField newValue)
  {
    // This is the text the recorder makes of a gain change, without its thread-name prefix; for 22
    // it gives [changed, <gain>, <m_gain>, 22].
    return "[changed, " + RulesTest.GAIN + ", " + m_gain + ", " + newValue + "]";
  }

  @Test
  public void valueObserversOfAnAncestorHearTheChange() throws Exception
  {
    m_service.addSynchronousAcceptObserver(ACQUISITION, m_synchronous);
    m_service.addAsynchronousAcceptObserver(ROOT, m_asynchronous);
    // The ancestor's synchronous observer answers during apply, and the asynchronous one has no
    // reply, so exactly one response is expected.
    ConfigResponseList responses = m_service.apply(RunningProgram.change(RulesTest.GAIN, NmxNumber.get(22)));
    assertEquals(1, responses.size());
    assertEquals(m_synchronous.reply, responses.get(0));
    // The synchronous observer runs on the thread that calls apply, so its record starts with the
    // test thread's name.
    assertEquals(Arrays.asList(Thread.currentThread().getName() + " " + change(NmxNumber.get(22))), m_synchronous.calls);
    assertEquals(Arrays.asList("ConfigNotifier " + change(NmxNumber.get(22))), m_asynchronous.waitForCalls());
  }

  @Test
  public void anAllResourceObserverHearsAChangeOnceWhateverItsAncestors() throws Exception
  {
    // This ResourceObservers stands apart from the service, so the only one to hear this call is
    // the observer added here.
    ResourceObservers observers = new ResourceObservers();
    observers.addAllResourceSynchronousAcceptObserver(m_synchronous);
    observers.notifyResourceValueAccepted(new ConfigResponseList(), new ParentRdfQueryCache(m_service.getRdf()),
      RulesTest.GAIN, m_gain, NmxNumber.get(26));
    assertEquals(Arrays.asList(Thread.currentThread().getName() + " " + change(NmxNumber.get(26))), m_synchronous.calls);
  }

  @Test
  public void observersAddedByNameHearUntilRemovedByName() throws Exception
  {
    NmxField name = NmxFieldFactory.loadResource("config/acquisition/gain");
    m_service.addSynchronousAcceptObserverByName(name, m_synchronous);
    m_service.addAsynchronousAcceptObserverByName(name, m_asynchronous);
    m_service.setValueByName(name, NmxNumber.get(23));
    assertEquals(Arrays.asList("ConfigNotifier " + change(NmxNumber.get(23))), m_asynchronous.waitForCalls());
    // After removal by name, the change to 24 must reach neither recorder. The synchronous list
    // keeps only the change to 23, and the asynchronous list stays at one call after the queue
    // drains.
    m_service.removeObserverByName(name, m_synchronous);
    m_service.removeObserverByName(name, m_asynchronous);
    m_service.setValueByName(name, NmxNumber.get(24));
    assertEquals(Arrays.asList(Thread.currentThread().getName() + " " + change(NmxNumber.get(23))), m_synchronous.calls);
    assertEquals(1, m_asynchronous.waitForCalls().size());
  }

  @Test
  public void aProposeObserverGetsTheProposalTheResourceAndBothValues() throws Exception
  {
    m_service.addProposeObserver(ACQUISITION, m_synchronous);
    ConfigResponseList responses = ConfigServiceFinder.getGlobal().propose(RunningProgram.change(RulesTest.GAIN, NmxNumber.get(25)));
    assertEquals(m_synchronous.reply, responses.get(0));
    assertEquals(Arrays.asList(Thread.currentThread().getName() + " [proposed, 25, " + RulesTest.GAIN + ", " + m_gain + ", 25]"),
      m_synchronous.calls);
    ConfigServiceFinder.getGlobal().propose(RdfModelFactory.load(0)); // no proposal left to accept
  }

  @Test
  public void templateOwnerObserversHearEntriesAndBackfillReportsExistingOnes() throws Exception
  {
    // With the flag false, the first check expects only the new entry's added and ready-to-use
    // calls.
    m_service.addTemplateOwnerObserver(ROOT, m_asynchronous, false);
    NmxField entry = m_service.addEntry(m_service.getRdf().getTemplate(CHANNELS));
    try
    {
      m_service.setEntryReadyToUse(entry);
      String heard = ", " + CHANNELS + ", " + entry + "]";
      assertEquals(Arrays.asList("ConfigNotifier [added" + heard, "ConfigNotifier [ready to use" + heard),
        m_asynchronous.waitForCalls());
      // With the flag true, registering reports the existing entry as ready to use on the notifier
      // thread, so the test waits for the queue before checking.
      m_service.addTemplateOwnerObserver(CHANNELS, m_synchronous, true);
      assertTrue(m_synchronous.waitForCalls().contains("ConfigNotifier [ready to use" + heard));
      m_service.deleteEntry(entry);
      // The deletion is the third call the root's observer hears, after added and ready to use.
      assertEquals("ConfigNotifier [deleted" + heard, m_asynchronous.waitForCalls().get(2));
    }
    finally
    {
      // The entry is deleted only if it still has a type. A test that fails early does not leave
      // it behind, and one that passed does not delete it twice.
      if (m_service.getRdf().getType(entry) != null)
        m_service.deleteEntry(entry);
    }
  }
}
