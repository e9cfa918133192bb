/*
 * Empty marker interface extended by ResourceValueObserver and ProposeObserver.
 */
package ca.syberia.cfg.notification;

public interface ConfigurationObserver
{
  
}
