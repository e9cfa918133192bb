/*
 * Holds the registered rules and runs all of them over a proposed change set, turning any failure
 * into a single ValidationException.
 */
package ca.syberia.cfg.rules;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.collections.CopyOnAddList;

import java.util.Iterator;
import java.util.List;

/**
 * This stores a series of rules and lets clients verify if a config state is ok.
 */
public class ConfigRulesImpl implements ConfigRules
{
    private final List<ConfigRule> m_rules = new CopyOnAddList<ConfigRule>();


    public void verify(RdfModelReadOnly changes, ConfigResponseList messages) throws ValidationException
    {
        boolean answer = true;

        for (Iterator<ConfigRule> configRuleIterator = m_rules.iterator();
             configRuleIterator.hasNext();
            ) {
            ConfigRule configRule = configRuleIterator.next();

            // The compound assignment still calls every rule after one has failed, so each rule
            // can add its messages to the list.
            answer &= configRule.isConsistent(changes, messages);
        }

        // With no rules, or with every rule passing, verify returns normally; otherwise the
        // exception text is built from all collected messages by the multi-line builder.
        if (!answer) {
            throw new ValidationException(messages.getString(ConfigResponseList.MULTI_LINE_MESSAGE_BUILDER));
        }
    }

    public void addConfigRule(ConfigRule theRule)
    {
        m_rules.add(theRule);
    }

}
