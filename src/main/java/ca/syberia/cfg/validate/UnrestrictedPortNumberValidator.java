/*
 * Validates port numbers against the fixed bounds 0 and 65535 by passing those bounds and its
 * resource URI to the integer range validator it extends.
 */
package ca.syberia.cfg.validate;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class UnrestrictedPortNumberValidator extends IntegerRangeValidator
{
    public static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_PORTNUMBER_UNRESTRICTED;
    public static final NmxField TYPE = PredefinedTokens.NMX_TYPE_VALIDATOR_PORTNUMBER_UNRESTRICTED;
    
    public static final NmxNumber MIN_PORT_NUMBER = NmxNumber.get( 0L );
    public static final NmxNumber MAX_PORT_NUMBER = NmxNumber.get( 65535L );

    /**
     * Each call builds a new instance, and the private constructor makes this the only way to
     * create one.
     */
    public static UnrestrictedPortNumberValidator get()
    {
        return new UnrestrictedPortNumberValidator();
    }
    
    private UnrestrictedPortNumberValidator()
    {
        super( URI, MIN_PORT_NUMBER, MAX_PORT_NUMBER );
    }
}
