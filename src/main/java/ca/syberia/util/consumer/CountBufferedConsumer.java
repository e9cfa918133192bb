package ca.syberia.util.consumer;

import ca.syberia.util.Log;
import ca.syberia.util.QueueImpl;

/**
 * Processes queued items one at a time, in order, on its own daemon worker thread. Items appended
 * while the worker is not running (before {@link #start()} or after {@link #stop()}) are kept until
 * it runs. The count of appended but unprocessed items is what {@link #waitForDone(long)} waits on.
 * The consumer can be started again after a stop.
 */
public abstract class CountBufferedConsumer<T>
{
  private static final long STOP_WAIT_MILLIS = 5000;

  private final String m_name;
  private final QueueImpl<T> m_queue;
  private final Object m_countLock = new Object();

  /** Appended items not yet processed; guarded by m_countLock. */
  private int m_outstanding;

  /** The current worker, or null when stopped. */
  private volatile Thread m_worker;


  /**
   * @param name the name of the worker thread
   * @param queue the queue that holds the waiting items
   */
  protected CountBufferedConsumer(String name, QueueImpl<T> queue)
  {
    m_name = name;
    m_queue = queue;
    m_outstanding = queue.size();
  }


  /**
   * Processes one item, on the worker thread. A RuntimeException is logged and the next item
   * processed.
   */
  protected abstract void process(T item);


  /**
   * Queues an item for processing.
   *
   * @return false if the item was rejected (null, or the queue is full)
   */
  protected boolean append(T item)
  {
    if (item == null)
      return false;
    synchronized (m_countLock)
    {
      if (!m_queue.offer(item))
        return false;
      m_outstanding++;
    }
    return true;
  }


  public boolean isAlive()
  {
    Thread worker = m_worker;
    return worker != null && worker.isAlive();
  }


  /**
   * Starts the worker thread, unless it is running.
   */
  public synchronized void start()
  {
    if (isAlive())
      return;
    Thread worker = new Thread(this::run, m_name);
    worker.setDaemon(true);
    m_worker = worker;
    worker.start();
  }


  /**
   * Stops the worker thread after the item it is processing, and waits a while for it to end.
   * Items still queued stay queued.
   */
  public synchronized void stop()
  {
    Thread worker = m_worker;
    m_worker = null;
    if (worker == null)
      return;
    worker.interrupt();
    if (worker == Thread.currentThread())
      return;
    try
    {
      worker.join(STOP_WAIT_MILLIS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    if (worker.isAlive())
      Log.warning(m_name, 1, "Worker thread did not stop within " + STOP_WAIT_MILLIS + " ms");
  }


  /**
   * Waits until every appended item has been processed.
   *
   * @return true if no item is left, false if the timeout elapsed first
   */
  public boolean waitForDone(long timeoutMillis) throws InterruptedException
  {
    long deadline = System.nanoTime()
        + Math.min(timeoutMillis, Long.MAX_VALUE / 4_000_000L) * 1_000_000L;
    synchronized (m_countLock)
    {
      while (m_outstanding > 0)
      {
        long left = (deadline - System.nanoTime()) / 1_000_000L;
        if (left <= 0)
          return false;
        m_countLock.wait(left);
      }
      return true;
    }
  }


  private void run()
  {
    Thread self = Thread.currentThread();
    while (m_worker == self)
    {
      T item;
      try
      {
        item = m_queue.take();
      }
      catch (InterruptedException e)
      {
        return;
      }
      try
      {
        process(item);
      }
      catch (RuntimeException e)
      {
        Log.error(m_name, 2, "Exception when processing " + item, e);
      }
      finally
      {
        synchronized (m_countLock)
        {
          m_outstanding--;
          m_countLock.notifyAll();
        }
      }
    }
  }
}
