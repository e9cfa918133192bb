/*
 * Checks that apply, commit and upload events from the start's instrument service reach both kinds
 * of listener. Synchronous listeners are called on the thread that made the change, the others on
 * the ConfigNotifier thread. Each Recorder entry is a thread name followed by the event.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;

import ca.syberia.field.NmxNumber;
import ca.syberia.web.RdfHttpClient;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apply, commit and upload events of the start's instrument service reach synchronous listeners
 * on the caller's thread and the others through the notifier thread. (The ready event: see
 * InstrumentServiceTest.)
 */
public class EventsTest extends GainChangingTest
{
  @Before
  public void listen()
  {
    // Registered before each test and removed after it, so the recorders see only that test's
    // events.
    m_service.addConfigEventListener(m_asynchronous);
    m_service.addSynchronousConfigEventListener(m_synchronous);
  }

  @After
  public void stopListening()
  {
    m_service.removeConfigEventListener(m_asynchronous);
    m_service.removeSynchronousConfigEventListener(m_synchronous);
  }

  @Test
  public void applyAndCommitReachBothKindsOfListener() throws Exception
  {
    // Synchronous calls are recorded with the calling thread's name, here the test thread.
    String caller = Thread.currentThread().getName();
    m_service.setValue(RulesTest.GAIN, NmxNumber.get(21));
    m_service.setValue(RulesTest.GAIN, m_gain);
    m_service.commit();
    // Two setValue calls give two apply events, then one commit event.
    assertEquals(Arrays.asList(caller + " [apply]", caller + " [apply]", caller + " [commit]"), m_synchronous.calls);
    assertEquals(Arrays.asList("ConfigNotifier [apply]", "ConfigNotifier [apply]", "ConfigNotifier [commit]"),
      m_asynchronous.waitForCalls());
  }

  @Test
  public void anUploadIsPreAndPostProcessedAndThenApplied() throws Exception
  {
    // One Turtle triple setting gain to 31, sent as an upload over HTTP.
    byte[] body = ("<" + RulesTest.GAIN + "> <http://www.w3.org/1999/02/22-rdf-syntax-ns#value> 31 .").getBytes();
    assertEquals(200, RunningProgram.post("config/upload", RdfHttpClient.TYPE_TURTLE, body, null).code);
    String processed = " " + ConfigServiceFinder.get().getInstrumentId() + ", [" + RulesTest.GAIN + "]]";
    // The upload runs on a server thread, whose name is read from the first synchronous call.
    String uploader = m_synchronous.calls.get(0).split(" ")[0];
    // Pre- and post-processing reach the asynchronous recorder on the uploader thread, and only
    // the apply arrives through ConfigNotifier.
    assertEquals(Arrays.asList(uploader + " [pre," + processed, uploader + " [post," + processed, "ConfigNotifier [apply]"),
      m_asynchronous.waitForCalls());
    assertEquals(Arrays.asList(uploader + " [apply]"), m_synchronous.calls);
    assertEquals(NmxNumber.get(31), m_service.getValue(RulesTest.GAIN));
  }
}
