/*
 * Signals a failure during acceptance, passing one ConfigResponse or a ConfigResponseList,
 * optionally with a cause, to ConfigResponseException.
 */
package ca.syberia.cfg;

public class AcceptException extends ConfigResponseException
{
	public AcceptException(ConfigResponseList responses, Throwable cause)
	{
		super(responses, cause);
	}

	public AcceptException(ConfigResponseList responses)
	{
		super(responses);
	}

	public AcceptException(ConfigResponse response)
	{
		super(response);
	}

	public AcceptException(ConfigResponse response, Throwable cause)
	{
		super(response, cause);
	}

}
