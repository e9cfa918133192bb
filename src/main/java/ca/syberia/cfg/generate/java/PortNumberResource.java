/*
 * Describes a port number value: always literal, data type DATATYPE_INTEGER, checked by the
 * validator from RestrictedPortNumberValidator.get() unless another is supplied.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.validate.RestrictedPortNumberValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;

public class PortNumberResource extends ConfigResource
{
	public PortNumberResource( final NmxField resourceUri
			 				 , final NmxField type )
	{
		this( resourceUri, type, RestrictedPortNumberValidator.get() );
	}
	
	public PortNumberResource( final NmxField resourceUri
							 , final NmxField type
							 , final RestrictedPortNumberValidator validator )
	{
		super( resourceUri, type, validator, true, null, NmxSchema.DATATYPE_INTEGER );
	}
}
