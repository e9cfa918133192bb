/*
 * Validates boolean fields under the fixed boolean validator URI. isValid simply asks the field
 * whether it is boolean, and never throws.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.field.NmxField;

public class BooleanValidator extends AbstractRdfDefinedValidator {

    public BooleanValidator() {
        super(ConfigSchema.VALIDATOR_BOOLEAN, ConfigSchema.TYPE_VALIDATOR_BOOLEAN);
    }

    @Override
    public boolean isValid(NmxField value) {
        return value.isBoolean();
    }

    @Override
    public String toString() {
        return "true/false";
    }

}
