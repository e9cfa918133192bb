package ca.syberia.util;

/**
 * A named service of the program.
 */
public interface Service
{
  /**
   * @return the name of the service, for messages
   */
  String getServiceName();
}
