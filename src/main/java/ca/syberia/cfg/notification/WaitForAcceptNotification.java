/*
 * Notification that blocks the thread delivering it until unblock is called, holding back the
 * notifications queued behind it.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

public class WaitForAcceptNotification implements ConfigurationNotification
{
  private boolean m_waiting = true;

  public synchronized void notifyObservers()
  {
    doWait();
  }

  public synchronized void notifyObserver(ConfigEventListener observer)
  {
    doWait();
  }

  // Blocks until unblock() is called; callers must hold this object's monitor
  private void doWait()
  {
    // The loop rechecks the flag after every wake-up; an interrupt is swallowed, and the thread
    // keeps waiting.
    while(m_waiting)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  public synchronized void unblock()
  {
    m_waiting = false;
    // Only one waiter is woken, but the flag stays false, so every later delivery returns at once.
    notify();
  }

  @Override
  public String toString()
  {
    return "Waiting for accept to complete";
  }
}
