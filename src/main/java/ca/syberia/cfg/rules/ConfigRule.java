package ca.syberia.cfg.rules;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * A rule for evaluating a config state.  The responsibility for the rule is to test a
 * proposed config state against the current state.
 */
public interface ConfigRule
{
    /**
     * Adds any problems found to messages and returns false if the proposed changes are not
     * acceptable.
     */
    boolean isConsistent(RdfModelReadOnly proposedChanges, ConfigResponseList messages)
            throws ValidationException;
}
