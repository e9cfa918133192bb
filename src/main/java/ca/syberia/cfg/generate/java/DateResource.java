/*
 * Describes a date value. Its values are always literal, its data type is DATATYPE_DATE, and a
 * DateValidator checks it. setMinTime and setMaxTime pass their bounds on to that validator.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.validate.DateValidator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;

public class DateResource extends ConfigResource
{
	public DateResource( final InstrumentId id
			 			 , final NmxField resourceUri
	 			 		 , final NmxField type )
	{
		this( resourceUri, type, new DateValidator( id ) );
	}
	
	protected DateResource( final NmxField resourceUri
			 			 	, final NmxField type
			 			 	, final DateValidator validator )
	{
		super( resourceUri, type, validator, true, null, NmxSchema.DATATYPE_DATE );
	}

	public DateResource( final InstrumentId id, final NmxField uri )
	{
		this( id, uri, ConfigSchema.TYPE_DATE );
	}
	
	/**
	 * The cast relies on the DateValidator the constructors install; the bound is stored in the
	 * validator, not in this object.
	 */
	public void setMinTime( final long time )
	{
		((DateValidator) getValidator()).setMinTime( time );
	}
	
	public void setMaxTime( final long time )
	{
		((DateValidator) getValidator()).setMaxTime( time );
	}
}
