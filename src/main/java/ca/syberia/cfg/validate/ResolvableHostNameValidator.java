package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Accepts a host name, or an address literal, that resolves to an address. Validation may wait
 * for a name lookup.
 */
public class ResolvableHostNameValidator extends AbstractRdfDefinedValidator {

    public ResolvableHostNameValidator(NmxField validatorResourceUri) {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_RESOLVABLE_HOSTNAME);
    }

    /**
     * Empty text is valid, as for the other text validators; it is not looked up, since an empty
     * name would resolve to the local host.
     */
    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        String valueToCheck = value.getString().trim();
        if (valueToCheck.length() == 0) {
            return true;
        }
        try {
            InetAddress.getByName(valueToCheck);
        } catch (UnknownHostException e) {
            throw new ValidationException("Host name cannot be resolved: " + valueToCheck, e);
        }
        return true;
    }

    @Override
    public String toString() {
        return "Resolvable host name";
    }
}
