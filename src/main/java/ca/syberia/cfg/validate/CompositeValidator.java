/*
 * Combines validators with logical AND. isValid stops at the first one that returns false, and a
 * ValidationException from any of them propagates unchanged.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;

public class CompositeValidator implements Validator {

    private final Validator[] m_validators;

    public CompositeValidator(Validator... validators) {
        // Keeps the array as given, without copying it. An empty array makes every value valid.
        m_validators = validators;
    }

    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        for (Validator validator : m_validators) {
            if (!validator.isValid(value)) {
                return false;
            }
        }
        return true;
    }
}
