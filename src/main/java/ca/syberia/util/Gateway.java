package ca.syberia.util;

/**
 * Marker for a connection to a remote system. It declares no methods; its subtypes define the
 * operations.
 */
public interface Gateway
{
}
