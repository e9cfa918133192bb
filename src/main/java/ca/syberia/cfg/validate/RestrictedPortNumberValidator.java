package ca.syberia.cfg.validate;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;

/**
 * Accepts the port numbers from 1024 to 65535: the privileged ports below 1024 are left out.
 * Its RDF type is that of an integer range, so ValidatorFactory reloads it as one.
 */
public class RestrictedPortNumberValidator extends IntegerRangeValidator
{
    public static final NmxField URI = NmxFieldFactory.loadResource( "portNumberValidator" );

    public static final NmxNumber MIN_PORT_NUMBER = NmxNumber.get( 1024L );
    public static final NmxNumber MAX_PORT_NUMBER = NmxNumber.get( 65535L );

    /**
     * One shared instance, created lazily on first request.
     */
    private static RestrictedPortNumberValidator s_validator;

    public static RestrictedPortNumberValidator get()
    {
        if( s_validator == null )
        {
            s_validator = new RestrictedPortNumberValidator();
        }
        return s_validator;
    }

    private RestrictedPortNumberValidator()
    {
        super( URI, MIN_PORT_NUMBER, MAX_PORT_NUMBER );
    }
}
