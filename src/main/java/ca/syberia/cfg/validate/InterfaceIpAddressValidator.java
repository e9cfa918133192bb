package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Adds a first-byte check on top of IPv4 parsing.
 */
public class InterfaceIpAddressValidator extends IpAddressValidator
{
	private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_INTERFACE_IPADDRESS;

	/**
	 * Constructs a new Interface IP Address Validator
	 */
	public InterfaceIpAddressValidator()
	{
		super( URI, ConfigSchema.TYPE_VALIDATOR_INTERFACE_IPADDRESS );
	}

	/**
	 * Constructs a new Interface IP Address Validator with a uri to identify it in the RDF
	 * with the uri specified by URI parameter
	 * @param uri
	 */
	protected InterfaceIpAddressValidator( NmxField uri )
	{
		super( uri, ConfigSchema.TYPE_VALIDATOR_INTERFACE_IPADDRESS );
	}

	/**
	 * Supplements the super class' isValid method and enforces the rules that go with whenever
	 * a resource that uses this validator is an ip address, specifically that
	 * the first byte be between 0 and 224
	 */
	protected boolean supplementaryValidate( String valueToCheck ) throws ValidationException
	{
		short[] valueInts = getIpAddressAsShortArray( valueToCheck );
		if ( valueInts[0] < 1 || valueInts[0] > 223 ) throw new ValidationException( "The first byte of an interface IPv4 address must be between 0 and 224.  The first byte was " + valueInts[0] + "." );
		return true;
	}
}
