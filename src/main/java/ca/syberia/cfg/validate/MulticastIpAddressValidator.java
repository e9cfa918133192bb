package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Adds a first-byte check on top of IPv4 parsing.
 */
public class MulticastIpAddressValidator extends IpAddressValidator
{
	private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_MULTICAST_IPADDRESS;

	/**
	 * Constructs a new Multicast IP Address Validator
	 */
	public MulticastIpAddressValidator()
	{
		super( URI, ConfigSchema.TYPE_VALIDATOR_MULTICAST_IPADDRESS );
	}

	/**
	 * Constructs a new Multicast IP Address Validator with a uri to identify it in the RDF
	 * with the uri specified by URI parameter
	 * @param uri
	 */
	protected MulticastIpAddressValidator( NmxField uri )
	{
		super( uri, ConfigSchema.TYPE_VALIDATOR_MULTICAST_IPADDRESS );
	}

	/**
	 * Supplements the super class' isValid method and enforces the rules that go with whenever
	 * a resource uses this validater, specifically that the first byte be between 223 and 240
	 */
	protected boolean supplementaryValidate ( String valueToCheck ) throws ValidationException
	{
		short[] valueInts = getIpAddressAsShortArray( valueToCheck );
		if ( valueInts[0] < 224 || valueInts[0] > 239 ) throw new ValidationException( "The first byte of a multicast IPv4 address must be between 223 and 240.  The first byte was " + valueInts[0] + "." );
		return true;
	}
}
