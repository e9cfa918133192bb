/*
 * Configuration exception for a failed validation, which may carry the ConfigResponse that caused
 * it.
 */
package ca.syberia.cfg;

public class ValidationException extends ConfigurationException
{
    private final ConfigResponse m_response;

    public ValidationException()
    {
        m_response = null;
    }

    public ValidationException(ConfigResponse response)
    {
        // The message is taken from the response, so response must not be null here.
        super(null, response.getMessage());
        m_response = response;
    }

    public ValidationException(String message)
    {
        super(null, message);
        m_response = null;
    }

    public ValidationException(String resourceLabel, String message)
    {
        super(resourceLabel, message);
        m_response = null;
    }

    public ValidationException(String resourceLabel, String message, Throwable cause)
    {
        super(resourceLabel, message, cause);
        m_response = null;
    }

    public ValidationException(String message, Throwable cause)
    {
        super(message, cause);
        m_response = null;
    }

    public ValidationException(Throwable cause)
    {
        super(cause);
        m_response = null;
    }

    /**
     * Null unless the exception was built with the ConfigResponse constructor.
     */
    public ConfigResponse getResponse()
    {
        return m_response;
    }
}
