package ca.syberia.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Monotonic millisecond clock, unaffected by changes of the wall clock. {@link #mark()} values are
 * always positive and rise strictly from one call to the next, so they also serve as change stamps.
 */
public final class MonotonicTime
{
  /** nanoTime at class load; marks count from here, starting at 1. */
  private static final long ORIGIN_NANOS = System.nanoTime();

  private static final AtomicLong s_lastMark = new AtomicLong(0);


  private MonotonicTime() {}


  /**
   * @return the current monotonic time in milliseconds; always greater than 0 and greater than
   *         any value returned before
   */
  public static long mark()
  {
    return s_lastMark.accumulateAndGet(now(), (last, current) -> current > last ? current : last + 1);
  }


  /**
   * @return the milliseconds elapsed since the given mark
   */
  public static long elapsedMillis(long mark)
  {
    return Math.max(0, now() - mark);
  }


  /**
   * @return the milliseconds since class load, counted from 1 (the scale of every mark)
   */
  private static long now()
  {
    return (System.nanoTime() - ORIGIN_NANOS) / 1_000_000L + 1;
  }
}
