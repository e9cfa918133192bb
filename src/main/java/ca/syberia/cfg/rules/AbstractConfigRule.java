/*
 * Base for config rules that judge a proposed change set against the instrument's stored
 * configuration. The public isConsistent stores the proposed changes and the message list in
 * fields, then calls the subclass's no-argument isConsistent, whose code reads those fields
 * through the protected helpers. Because of this, the helpers that use the stored changes or
 * messages only work during or after that call. Value lookups fall back from the proposed changes
 * to this instrument's config service and then to the global one, each found through
 * ConfigServiceFinder.
 */
package ca.syberia.cfg.rules;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfoReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.schema.Label;

/**
 * Allows a config rule to check new config in light of the instrument state.  Provide access to the
 * current and proposed config state.
 */
public abstract class AbstractConfigRule implements ConfigRule
{
    private final InstrumentId m_instrumentId;
    private ConfigurationRdfModelReadOnly m_proposedChanges;
    /**
     * The caller supplies this list and addMessage appends to it, so the caller sees every
     * response the rule reports.
     */
    private ConfigResponseList m_messages;

    protected AbstractConfigRule(InstrumentId id)
    {
        m_instrumentId = id;
    }

    public InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }

    public final ConfigurationRdfModelReadOnly getProposedChanges() {
        return m_proposedChanges;
    }

    public final boolean isConsistent(RdfModelReadOnly proposedChanges, ConfigResponseList messages)
                       throws ValidationException
    {
        // The raw model is wrapped so that subclasses can look up a value per resource through
        // getValue.
        m_proposedChanges = new ResourceInfoReadOnly(proposedChanges);
        m_messages = messages;
        if (m_proposedChanges == null) {
            throw new IllegalArgumentException("Proposed Changes can't be null");
        }
        if (m_messages == null) {
            throw new IllegalArgumentException("Messages can't be null");
        }

        return isConsistent();
    }

    protected abstract boolean isConsistent() throws ValidationException;

    protected void addMessage(ConfigResponse theMessage)
    {
        m_messages.add(theMessage);
    }

    protected NmxField getProposedOrCurrentValue(NmxField resource) {
        // The first non-null value wins, in this order: proposed change, this instrument's stored
        // value, then the global value. For example, a resource absent from the changes but set on
        // the instrument returns the instrument's value, and null comes back only when all three
        // lack it.
        NmxField answer = getProposedValue(resource);
        if (answer == null) {
            answer = getConfigService().getValue(resource);
            if (answer == null) {
                answer = ConfigServiceFinder.getGlobal().getValue(resource);
            }
        }
        return answer;
    }

    protected InstrumentConfigService getConfigService() {
        return ConfigServiceFinder.get(m_instrumentId);
    }

    protected NmxField getProposedValue(NmxField resource) {
            return m_proposedChanges.getValue(resource);
    }

    protected NmxField getProposedValueByName(InstrumentId id, NmxField resourceName) {
        // The name is resolved through the config service of the given instrument, which need not
        // be this rule's instrument, before the proposed changes are searched.
        return getProposedValue(ConfigServiceFinder.get(id).getResourceByName(resourceName));
    }

    protected NmxField getProposedOrCurrentValueByName(NmxField resourceName) {
        return getProposedOrCurrentValue(getConfigService().getResourceByName(resourceName));
    }

    protected Label getLabel(InstrumentId id, NmxField resource) {
        return ConfigServiceFinder.get(id).getRdf().getLabel(resource);
    }

    protected Label getLabel(NmxField resource) {
        return ConfigServiceFinder.getGlobal().getRdf().getLabel(resource);
    }

}
