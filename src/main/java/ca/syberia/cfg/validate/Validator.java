/*
 * Contract for checking a proposed field value, which may throw ValidationException.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;

public interface Validator
{
    boolean isValid( NmxField newValue ) throws ValidationException;
}
