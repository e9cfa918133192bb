/*
 * Value observer that is also given a response list to add ConfigResponses to.
 */
package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;

public interface SynchronousResourceValueObserver extends ResourceValueObserver
{
  void setCurrentResponseList(ConfigResponseList response);

  void addResponse(ConfigResponse response);
}
