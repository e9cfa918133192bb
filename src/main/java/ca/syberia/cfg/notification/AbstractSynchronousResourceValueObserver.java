/*
 * Holds the response list that addResponse writes to; setCurrentResponseList must be called first,
 * and the field is shared without locking.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public abstract class AbstractSynchronousResourceValueObserver implements SynchronousResourceValueObserver
{
  private ConfigResponseList m_response;

  public final void setCurrentResponseList(ConfigResponseList response)
  {
    m_response = response;
  }

  public final void addResponse(ConfigResponse response)
  {
    // With no list set, m_response is null and this throws NullPointerException.
    m_response.add(response);
  }
}
