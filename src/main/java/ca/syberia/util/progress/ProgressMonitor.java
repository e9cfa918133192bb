package ca.syberia.util.progress;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

/**
 * Tracks the progress (0-100 %) of one task, and its elapsed time. A child monitor's 0-100 % maps
 * onto a share of its parent's percentage. {@link #setDone(Object)} is idempotent and logs the
 * task's name and elapsed time at debug level. Thread-safe; {@link #waitUntilDone(long)} blocks
 * until the task is done.
 */
public class ProgressMonitor
{
  private final String m_name;
  private final ProgressMonitor m_parent;
  private final float m_shareOfParent;
  private final boolean m_logProgress;
  private final long m_startMark = MonotonicTime.mark();

  private float m_percentDone;
  private boolean m_done;
  private String m_message;


  /**
   * A monitor without a parent.
   */
  public ProgressMonitor(String name)
  {
    this(name, null, 0, false);
  }


  /**
   * @param parent the monitor this task is part of, or null
   * @param shareOfParentPercent the percentage of the parent that this whole task stands for
   */
  public ProgressMonitor(String name, ProgressMonitor parent, float shareOfParentPercent)
  {
    this(name, parent, shareOfParentPercent, false);
  }


  /**
   * @param logProgress whether every change of percentage is logged at debug level
   */
  public ProgressMonitor(String name, ProgressMonitor parent, float shareOfParentPercent,
      boolean logProgress)
  {
    m_name = name;
    m_parent = parent;
    m_shareOfParent = Math.max(0, Math.min(100, shareOfParentPercent));
    m_logProgress = logProgress;
  }


  /**
   * Marks the task done (100 %), wakes any waiter and logs the elapsed time at debug level. Calls
   * after the first do nothing.
   */
  public void setDone(Object source)
  {
    if (finish() && Log.isDebug())
      Log.debug(source, 1, m_name + " done in " + MonotonicTime.elapsedMillis(m_startMark) + " ms");
  }


  /**
   * As {@link #setDone(Object)}, and logs the message at the given level (a {@link Log} constant)
   * the first time.
   */
  public void setDone(Object source, int level, String message)
  {
    if (finish())
      log(source, level, message + " (" + m_name + " done in "
          + MonotonicTime.elapsedMillis(m_startMark) + " ms)");
  }


  public synchronized boolean isDone()
  {
    return m_done;
  }


  /**
   * Waits until the task is done or the timeout elapses.
   *
   * @return whether the task is done
   */
  public synchronized boolean waitUntilDone(long timeoutMillis) throws InterruptedException
  {
    long deadline = System.nanoTime()
        + Math.min(timeoutMillis, Long.MAX_VALUE / 4_000_000L) * 1_000_000L;
    while (!m_done)
    {
      long left = (deadline - System.nanoTime()) / 1_000_000L;
      if (left <= 0)
        return false;
      wait(left);
    }
    return true;
  }


  public void incrementPercentDone(Object source, int percent)
  {
    incrementPercentDone(source, percent, false);
  }


  /**
   * Adds to the percentage done (capped at 100).
   *
   * @param log whether to log the new percentage at debug level
   */
  public void incrementPercentDone(Object source, int percent, boolean log)
  {
    moveTo(source, percent, true, log);
  }


  /**
   * Raises the percentage done to the given value; the percentage never goes down.
   */
  public void setPercentDone(Object source, int percent)
  {
    moveTo(source, percent, false, false);
  }


  /**
   * Logs the message at the given level (a {@link Log} constant) with the task's name, and keeps it
   * as the current message.
   */
  public void reportProgress(Object source, int level, String message)
  {
    setMessage(message);
    log(source, level, m_name + ": " + message);
  }


  public synchronized void setMessage(String message)
  {
    m_message = message;
  }


  public synchronized void clearMessage()
  {
    m_message = null;
  }


  @Override
  public synchronized String toString()
  {
    return m_name + " " + Math.round(m_percentDone) + "%" + (m_done ? " done" : "")
        + (m_message == null ? "" : " - " + m_message);
  }


  /**
   * Marks the task done and gives the parent the rest of this task's share.
   *
   * @return false if the task was already done
   */
  private boolean finish()
  {
    float delta;
    synchronized (this)
    {
      if (m_done)
        return false;
      m_done = true;
      delta = 100 - m_percentDone;
      m_percentDone = 100;
      notifyAll();
    }
    if (m_parent != null)
      m_parent.addChildPercent(delta * m_shareOfParent / 100);
    return true;
  }


  /**
   * Raises the percentage to the given value (or by it, if relative) and passes the rise on to the
   * parent.
   */
  private void moveTo(Object source, float percent, boolean relative, boolean log)
  {
    float delta;
    float now;
    synchronized (this)
    {
      now = Math.min(100, relative ? m_percentDone + percent : percent);
      delta = now - m_percentDone;
      if (m_done || delta <= 0)
        return;
      m_percentDone = now;
    }
    if (m_parent != null)
      m_parent.addChildPercent(delta * m_shareOfParent / 100);
    if ((log || m_logProgress) && Log.isDebug())
      Log.debug(source, 2, m_name + ": " + Math.round(now) + "%");
  }


  private void addChildPercent(float delta)
  {
    moveTo(m_name, delta, true, false);
  }


  private static void log(Object source, int level, String message)
  {
    switch (level)
    {
      case Log.DEBUG:
        Log.debug(source, 3, message);
        break;
      case Log.VERBOSE:
        Log.verbose(source, 3, message);
        break;
      case Log.WARNING:
        Log.warning(source, 3, message);
        break;
      case Log.ERROR:
        Log.error(source, 3, message);
        break;
      default:
        Log.info(source, 3, message);
        break;
    }
  }
}
