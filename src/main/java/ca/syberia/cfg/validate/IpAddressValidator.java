package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.IP4;

import java.text.ParseException;

/**
 * Parses IPv4, then applies supplementaryValidate. Subclasses narrow the accepted addresses
 * through that hook, since isValid(NmxField) is final.
 */
public class IpAddressValidator extends AbstractRdfDefinedValidator
{
	private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_IPADDRESS;

    /**
     * construct a new Validator using the standard ip address resource uri
     */
	public IpAddressValidator()
	{
		super(URI, ConfigSchema.TYPE_VALIDATOR_IPADDRESS);
	}

	public IpAddressValidator(NmxField uri)
	{
		super(uri, ConfigSchema.TYPE_VALIDATOR_IPADDRESS);
	}
	
	protected IpAddressValidator(NmxField uri, NmxField type)
	{
		super(uri, type);
	}

	/**
	 * validates the specified value as an IPv4 address; empty values are valid
	 * @see isValid(String) for description of how validation works
	 **/
	public final boolean isValid(NmxField value) throws ValidationException
	{
		String valueToCheck = value.getString();
		// allow empty values to be valid
		if( valueToCheck.length() == 0 ) return true;

		// Empty text is accepted only on this path; isValid(String) has no empty check.
		return isValid( valueToCheck );
	}

	/**
	 * validates the specified value by parsing it as an IPv4 address and then applying
	 * the supplementary rules of the subclass
	 * @param valueToCheck
	 * @return true if passed test, throws exception with message if failed
	 * @throws ValidationException
	 */
	public boolean isValid ( String valueToCheck ) throws ValidationException
	{
		// Parsing first means supplementaryValidate only sees text that parsed as IPv4. The parsed
		// array is handed on with the text.
		short[] address = getIpAddressAsShortArray( valueToCheck ); // uses Exceptions thrown by IP4 methods for validation
		return supplementaryValidate( valueToCheck, address );
	}

	protected boolean supplementaryValidate( String valueToCheck, short[] address ) throws ValidationException
	{
		return supplementaryValidate( valueToCheck );
	}

	protected boolean supplementaryValidate( String valueToCheck ) throws ValidationException
	{
		return true;
	}

        // helper method needed in subclasses
        protected static short[] getIpAddressAsShortArray( String address ) throws ValidationException
        {
                short[] result = null;
                try
                {
                        result = IP4.getAddressAsShortArray( address );
                }
                catch( ParseException pe )
                {
                        // Keeps the parser's message and cause so callers see why the address was
                        // rejected.
                        throw new ValidationException( pe.getMessage(), pe );
                }
                return result;
        }

	@Override
	public String toString()
	{
		return "IPv4 address";
	}
}
