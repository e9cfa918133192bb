/*
 * Checks the global service's notification queue. Notifications queued singly or as a list must
 * reach their listeners in queue order, on the thread the assertions expect to be named
 * ConfigNotifier. A stopped notifier must hold what is queued and deliver it once started. Each
 * test first calls RunningProgram.url, so the program and its global service are running before
 * the queue is used.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.cfg.notification.ConfigApplyEvent;
import ca.syberia.cfg.notification.ConfigCommitEvent;
import ca.syberia.cfg.notification.ConfigReadyEvent;
import ca.syberia.cfg.notification.ConfigurationNotification;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The global service's notification queue, worked by the notifier thread the start begins.
 */
public class NotifierTest
{
  /**
   * JUnit makes a new instance for each test method, so every test starts with an empty list of
   * calls.
   */
  private final Recorder m_recorder = new Recorder();

  @Test
  public void queuedNotificationsAreDeliveredInOrderOnTheNotifierThread() throws Exception
  {
    RunningProgram.url();
    GlobalConfigService global = ConfigServiceFinder.getGlobal();
    global.addConfigurationNotification(new ConfigReadyEvent(Collections.<ConfigEventListener> singleton(m_recorder).iterator()));
    global.addConfigurationNotifications(Arrays.<ConfigurationNotification> asList(
      new ConfigApplyEvent(Collections.<ConfigEventListener> singleton(m_recorder).iterator()),
      new ConfigCommitEvent(Collections.<ConfigEventListener> singleton(m_recorder).iterator())));
    // This waits up to five seconds for the queue to drain, and true reports that every queued
    // notification was processed before the calls are read.
    assertTrue(global.waitForAllNotifications(5000));
    assertEquals(Arrays.asList("ConfigNotifier [ready]", "ConfigNotifier [apply]", "ConfigNotifier [commit]"), m_recorder.calls);
  }

  @Test
  public void aStoppedNotifierKeepsItsQueueUntilStartedAgain() throws Exception
  {
    RunningProgram.url();
    GlobalConfigServiceImpl global = (GlobalConfigServiceImpl) ConfigServiceFinder.getGlobal();
    global.stopNotifier();
    try
    {
      global.addConfigurationNotification(new ConfigApplyEvent(Collections.<ConfigEventListener> singleton(m_recorder).iterator()));
      // With the notifier stopped the queue cannot drain, so the short 200 ms wait must report
      // false and the recorder must have heard nothing.
      assertFalse(global.waitForAllNotifications(200));
      assertEquals(Collections.emptyList(), m_recorder.calls);
    }
    finally
    {
      // The restart is in finally, so a failed assertion cannot leave the shared global service
      // without a notifier for later tests.
      global.startNotifier();
    }
    // The held apply notification is delivered only after the restart; waitForCalls drains the
    // queue before returning the list.
    assertEquals(Arrays.asList("ConfigNotifier [apply]"), m_recorder.waitForCalls());
  }
}
