/*
 * Describes an IP address value: always literal, data type DATATYPE_IPADDRESS, and checked by an
 * IpAddressValidator, either a new one or the one supplied.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;

public class IpAddressResource extends ConfigResource
{
	public IpAddressResource( final NmxField resourceUri
			 			 	, final NmxField type )
	{
		this( resourceUri, type, new IpAddressValidator() );
	}
	
	public IpAddressResource( final NmxField resourceUri
		 	, final NmxField type
		 	, final IpAddressValidator validator )
	{
		super( resourceUri, type, validator, true, null, NmxSchema.DATATYPE_IPADDRESS );
	}
}
