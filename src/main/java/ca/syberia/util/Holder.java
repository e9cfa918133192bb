package ca.syberia.util;

/**
 * A mutable cell, e.g. for a value that an anonymous class must update. Not thread-safe.
 */
public class Holder<T>
{
  private T m_value;


  public T get()
  {
    return m_value;
  }


  public void set(T value)
  {
    m_value = value;
  }
}
