/*
 * Accepts IPv4 addresses whose first byte is from 1 through 239, on top of the checks in
 * IpAddressValidator. The static check methods can be used without an instance: the String form
 * converts the address with the parent's parser, then applies the short-array test.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public class DestinationIpAddressValidator extends IpAddressValidator {

    private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_DEST_IPADDRESS;

    public DestinationIpAddressValidator() {
        super(URI, ConfigSchema.TYPE_VALIDATOR_DEST_IPADDRESS);
    }

    protected DestinationIpAddressValidator(NmxField uri) {
        super(uri, ConfigSchema.TYPE_VALIDATOR_DEST_IPADDRESS);
    }

    @Override
    protected boolean supplementaryValidate(String value, short[] ipAddress)
            throws ValidationException {
        return check(ipAddress);
    }

    public static boolean check(String address) throws ValidationException {
        return check(IpAddressValidator.getIpAddressAsShortArray(address));
    }

    public static boolean check(short[] address) throws ValidationException {
        // Both 0 and any value from 240 up fail, and the failure is thrown rather than returned as
        // false.
        if (address[0] < 1 || address[0] > 239) {
            throw new ValidationException(
                "The first byte of a destination IPv4 address must be "
                + "between 0 and 240.  The invalid byte was "
                + address[0]);
        }
        return true;
    }
}
