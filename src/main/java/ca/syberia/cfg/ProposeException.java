/*
 * Failure of a configuration proposal, carrying one or many ConfigResponse messages and optionally
 * a cause, all handed to ConfigResponseException.
 */
package ca.syberia.cfg;

/**
 * Exception for proposed configuration errors.
 *
 */
public class ProposeException extends ConfigResponseException
{

public ProposeException(ConfigResponseList responses, Throwable cause)
{ super(responses, cause); }

public ProposeException(ConfigResponseList responses)
{ super(responses); }

public ProposeException(ConfigResponse response)
{ super(response); }


public ProposeException(ConfigResponse response, Throwable cause)
{ super(response, cause); }

}
