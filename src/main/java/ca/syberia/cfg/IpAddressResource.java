/*
 * A configuration resource holding an IP address, typed NmxSchema.DATATYPE_IPADDRESS. The
 * validator defaults to IpAddressValidator, and subclasses may pass another one.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;

public class IpAddressResource extends ConfigResource {
    public IpAddressResource(NmxField resourceUri, NmxField ipAddressType) {
        this(resourceUri, ipAddressType, new IpAddressValidator());
    }

    public IpAddressResource(NmxField resourceUri, NmxField ipAddressType, IpAddressValidator validator) {
        super(resourceUri, ipAddressType, validator, true, null, NmxSchema.DATATYPE_IPADDRESS);
    }
}
