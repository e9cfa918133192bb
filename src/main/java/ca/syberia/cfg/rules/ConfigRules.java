package ca.syberia.cfg.rules;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * We want to verify proposed config changes.  Keep track of any problems using a response list.
 */
public interface ConfigRules
{
    /**
     * Checks the changes against every added rule and collects the problems in messages.
     */
    void verify(RdfModelReadOnly changes, ConfigResponseList messages) throws ValidationException;
    void addConfigRule(ConfigRule rule);
}
