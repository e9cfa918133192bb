/*
 * Carries the failed responses of a configuration step as an exception, so callers such as
 * ConfigController can hand them back to the UI as a response list.
 */
package ca.syberia.cfg;

/**
 * Contains one or more responses, for which {@link ConfigResponse#isSuccess()} is false.
 */
public abstract class ConfigResponseException extends ConfigurationException {

    private final ConfigResponseList m_responses;
    
	/**
	 * A single response is wrapped in a one-element list, so getConfigResponses always returns a
	 * list.
	 */
	public ConfigResponseException(ConfigResponse response) {
		super(response.toString());
        m_responses = new ConfigResponseList(response);
	}

    public ConfigResponseException(ConfigResponseList responses) {
        super(responses.toString());
        m_responses = responses;
    }

	public ConfigResponseException(ConfigResponse response, Throwable cause) {
		super(response.toString(), cause);
        m_responses = new ConfigResponseList(response);
	}

    public ConfigResponseException(ConfigResponseList responses, Throwable cause) {
        super(responses.toString(), cause);
        m_responses = responses;
    }

    public ConfigResponseList getConfigResponses() {
        return m_responses;
    }
    
    @Override
    public String getMessage() {
        // Rebuilt from the held list on each call, not taken from the text given at construction.
        return m_responses.toString();
    }
    
}
