/*
 * Records every notification it receives as one string each. Each callback passes its name and
 * arguments to record, which appends "<thread> [name, args…]" to a synchronized list. Tests can
 * then compare whole lists, including which thread made each call. waitForCalls drains the global
 * notification queue before returning that list. Only the value-change and proposal callbacks use
 * reply, and only when it is set.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.notification.AbstractSynchronousResourceValueObserver;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A listener and observer of every kind that records each call it hears as
 * "<thread> <call> <arguments>", and answers value changes and proposals with its reply, if any.
 */
class Recorder extends AbstractSynchronousResourceValueObserver
  implements ConfigEventListener, TemplateOwnerObserver, ProposeObserver
{
  /**
   * Observers on the notifier thread append while the test thread reads, so the list is
   * synchronized. Tests compare it directly with expected lists.
   */
  final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
  /**
   * A null reply means the recorder adds no response.
   */
  ConfigResponse reply;

  private void record(Object... call)
  {
    // Arrays.toString gives the bracketed form the tests build. For example, the call ("changed",
    // gain, old, 22) becomes "<thread> [changed, <gain>, <old>, 22]".
    calls.add(Thread.currentThread().getName() + " " + Arrays.toString(call));
  }

  /** The calls heard on the notifier thread once every queued notification is processed. */
  List<String> waitForCalls()
  {
    // The boolean result is ignored, so after at most five seconds the list is returned as it
    // stands. A slow notifier then shows as a failed comparison in the test.
    ConfigServiceFinder.getGlobal().waitForAllNotifications(5000);
    return calls;
  }

  public void configReadyEvent() { record("ready"); }

  public void configApplyEvent() { record("apply"); }

  public void configCommitEvent() { record("commit"); }

  public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
  {
    // Records the instrument id and the subjects of the source's data triples.
    record("pre", service.getInstrumentId(), source.getDataTriples().getSubjects());
  }

  public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
  {
    record("post", service.getInstrumentId(), source.getDataTriples().getSubjects());
  }

  public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue)
  {
    record("changed", resource, oldValue, newValue);
    // The reply becomes part of what apply returns, which ObserversTest checks.
    if (reply != null)
      addResponse(reply);
  }

  public void valueProposed(RdfModelReadOnly proposal, NmxField resource, NmxField oldValue, NmxField newValue,
    ConfigResponseList responses)
  {
    // The first recorded argument is the value the proposal itself holds for the resource, shown
    // beside the old and new values.
    record("proposed", proposal.getValue(resource), resource, oldValue, newValue);
    if (reply != null)
      responses.add(reply);
  }

  public void newEntryToUse(NmxField owner, NmxField entry) { record("ready to use", owner, entry); }

  public void entryAdded(NmxField owner, NmxField entry) { record("added", owner, entry); }

  /**
   * entryRdf is left out, so a deletion is recorded like the other entry calls.
   */
  public void entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly entryRdf) { record("deleted", owner, entry); }
}
