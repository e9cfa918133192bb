package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Observer;

/**
 * resourceUri - URI of resources or resourceowners who's value is to be 
 * observed
 */
public interface ResourceChangeObservable {
  /**
   * resourceUri must name a direct child; otherwise ResourceOwnerLocal throws
   * IllegalArgumentException.
   */
  void addResourceObserver(Observer o, NmxField resourceUri);
  /**
   * These observers receive the changed URI as the notify argument.
   */
  void addAllResourceObserver(Observer o);
  void removeResourceObserver(Observer o, NmxField resourceUri);
  void removeAllResourceObserver(Observer o);
}
