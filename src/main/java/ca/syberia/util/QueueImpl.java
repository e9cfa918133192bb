package ca.syberia.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread-safe, unbounded FIFO queue.
 */
public class QueueImpl<T> extends LinkedBlockingQueue<T>
{
  private static final long serialVersionUID = 1L;
}
