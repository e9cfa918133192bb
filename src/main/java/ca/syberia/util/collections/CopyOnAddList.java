package ca.syberia.util.collections;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list whose iterators are snapshots, for lists that are iterated often and changed
 * rarely (e.g. observers).
 */
public class CopyOnAddList<E> extends CopyOnWriteArrayList<E>
{
  private static final long serialVersionUID = 1L;
}
