package ca.syberia.cfg;

/**
 * An exception derived from {@link ConfigResponseException} for cases where an attempt to 
 * commit changes failed.
 */
public class CommitException extends ConfigResponseException {

    /**
     * The failed commit's responses become the exception message; see ConfigResponseException.
     */
    public CommitException(ConfigResponseList responses, Throwable cause) {
        super(responses, cause);
    }

    public CommitException(ConfigResponseList responses) {
        super(responses);
    }
    
    public CommitException(ConfigResponse response) {
        super(response);
    }

    public CommitException(ConfigResponse response, Throwable cause) {
        super(response, cause);
    }
}
