/*
 * An IP address resource for a network mask, using the mask validator type and IpMaskValidator.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.IpMaskValidator;
import ca.syberia.field.NmxField;

public class IpMaskResource extends IpAddressResource {
    public IpMaskResource(NmxField relativeResourceUri) {
        super(relativeResourceUri, ConfigSchema.TYPE_VALIDATOR_IPADDRESS_MASK, new IpMaskValidator());
    }
}
