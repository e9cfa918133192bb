/*
 * Checks that a value is an integer inside the inclusive min/max range held by RangeValidator. The
 * constructors differ only in how the bounds are supplied: from the RDF model or directly. All of
 * them tag the validator as the integer range type.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

public class IntegerRangeValidator extends RangeValidator {

	public IntegerRangeValidator(ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri) {
		super(rdf, validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_RANGE_INTEGER);
	}

	public IntegerRangeValidator(NmxField validatorResourceUri, int min, int max) {
		super(validatorResourceUri, min, max, ConfigSchema.TYPE_VALIDATOR_RANGE_INTEGER);
	}

	public IntegerRangeValidator(NmxField validatorResourceUri, long min, long max) {
		super(validatorResourceUri, min, max, ConfigSchema.TYPE_VALIDATOR_RANGE_INTEGER);
	}

	public IntegerRangeValidator(NmxField validatorResourceUri, NmxNumber min, NmxNumber max) {
		super(validatorResourceUri, min, max, ConfigSchema.TYPE_VALIDATOR_RANGE_INTEGER);
	}

	@Override
	public boolean isValid(NmxField value) throws ValidationException {
	    int i;
		// A non-numeric field is parsed from its string; an unparsable one returns false instead
		// of throwing.
		if (!value.isNumber()) {
			try {
			    i = Integer.parseInt(value.getString());
			} catch (NumberFormatException e) {
                return false;
            }
		} else {
		    NmxNumber number = (NmxNumber) value;
		    // A numeric field with a fractional part throws, unlike the unparsable-string case
		    // above.
		    if (!number.isInteger()) {
	            throw new ValidationException(value + " is must be an integer");
		    }
		    i = number.intValue();
		}
		// Both bounds are inclusive and compared as ints, so "12" against 1..10 gives false and
		// "10" gives true.
		return i >= getMin().intValue() && i <= getMax().intValue();
	}
}
