package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public class IpMaskValidator extends IpAddressValidator
{
	private static final NmxField MASK_URI = PredefinedTokens.RESOURCE_VALIDATOR_IPADDRESS_MASK;
	/**
	 * Holds the previous octet. validateFirstToken must come first, then validateToken for each
	 * later octet in order, because each call reads and updates this value.
	 */
	private int m_prevTokenValue = 0;

	/**
	 * Constructs a new ip address mask validator using standard resource name from predefinedtokens
	 */
	public IpMaskValidator()
	{
		super(MASK_URI, ConfigSchema.TYPE_VALIDATOR_IPADDRESS_MASK);
	}

	/**
	 * Constructs a new ip address mask validator using the specified uri
	 * @param uri specific uri for this class
	 */
	public IpMaskValidator(NmxField uri)
	{
		super(uri, ConfigSchema.TYPE_VALIDATOR_IPADDRESS_MASK);
	}

	/**
	 * Applies the mask rules to the parsed octets, first to last.
	 */
	@Override
	protected boolean supplementaryValidate(String valueToCheck, short[] address) throws ValidationException
	{
		validateFirstToken(address[0], "An IPv4 mask ");
		for( int i = 1; i < address.length; i++ )
		{
			validateToken(address[i], "An IPv4 mask ");
		}
		return true;
	}

	/**
	 * Validate a subsequent ip address token against the ip address mask rules.
	 * Tokens must be X.Y.Z.N, tokens may not be skipped
	 * First token is processed in a separate method
	 * @param val value of N where one token is X.Y.Z.N
	 * @param errMsg message to display with the validation error
	 * @throws ValidationException with message if failed
	 **/
	protected void validateToken(int val, String errMsg) throws ValidationException
	{
		validateToken(val, m_prevTokenValue, errMsg);
		m_prevTokenValue = val;
	}


	/**
	 * Validate a subsequent ip address token against the ip address mask rules and specified previous token value
	 * Tokens must be X.Y.Z.N, tokens may not be skipped
	 * First token is processed in a separate method
	 * @param val value of N where one token is X.Y.Z.N
	 * @param prevToken value of Z
	 * @param errMsg message to display with the validation error
	 **/
	private void validateToken(int val, int prevToken, String errMsg) throws ValidationException
	{
		if( !isSequentialOnes(val) )
		{
			throw new ValidationException(errMsg + "must be sequential 1's (binary): " + val);
		}
		if( prevToken > -1 && val != 0 && prevToken != 255 )
		{
			throw new ValidationException(errMsg + "must be sequential 1's (binary): " + prevToken + "." + val);
		}
	}


	/**
	 * Validate a first ip address token against the ip address mask rules.
	 * Tokens X.Y.Z.N
	 * First token is processed in a separate method
	 * @param val value of N where one token is X.Y.Z.N
	 * @param errMsg message to display with the validation error
	 **/
	protected void validateFirstToken(int val, String errMsg) throws ValidationException
	{
		// -1 marks that there is no previous octet, so the contiguity check is skipped.
		validateToken(val, -1, errMsg);
		m_prevTokenValue = val;
	}

	private boolean isSequentialOnes(int val)
	{
		// the byte values whose set bits are all leading ones
		return
			val == 255 ||
			val == 254 ||
			val == 252 ||
			val == 248 ||
			val == 240 ||
			val == 224 ||
			val == 192 ||
			val == 128 ||
			val == 0;
	}
}
