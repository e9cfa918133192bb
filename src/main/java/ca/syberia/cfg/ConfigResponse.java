package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;

/** 
 * A single response message from the configuration system.
 * To get the string use {@link #toString()}.  To build a custom string, pass a custom builder to
 * {@link #getMessage(ca.syberia.cfg.ConfigResponseList.ConfigResponseMessageBuilder)}.
 * Following standard convention, messages always start with an upper case letter so they can 
 * be used standalone (eg. Invalid upload format) and do not have a trailing period.
 */
public class ConfigResponse implements Comparable<ConfigResponse> {

    /**
     * PROPOSE and ACCEPT both label themselves "apply", so user messages do not tell the two
     * phases apart.
     */
    static final String STRING_APPLY = "apply";

    /**
     * Types of ConfigResponses.  The enumeration is ordered by severity, which is used when
     * sorting Lists of ConfigResponses.
     */
    public enum MessageType {

        /**
         * Apply, accept, commit or upload has failed.
         */
        ERROR,

        /**
         * Apply, accept, commit or upload succeeded with an issue.
         */
        WARNING,

        /**
         * Informational message.
         */
        INFO;
    };


    /**
     * The type of configuration action the messages relate to.  The enumeration is ordered
     * based on the order the activities occur, which is used when
     * sorting Lists of ConfigResponses.
     * <code>Upload</code> is an example of a combination of
     * <code>Apply</code>, <code>Accept</code> and <code>Commit</code> in that order.
     */
    public enum ActivityType {

        /**
         * Getting ready to make changes
         */
        PROPOSE {
            String getLabel() {
                return STRING_APPLY;
            }
        },

        /**
         * Ready to make changes
         */
        ACCEPT {
            String getLabel() {
                return STRING_APPLY;
            }
        },

        /**
         * Saving changes
         */
        COMMIT,

        ADD,

        DELETE;

        /**
         * Default label is the lowercase constant name, e.g. COMMIT gives "commit".
         */
        String getLabel() {
            return toString().toLowerCase();
        }
    }

    private static final ConfigResponseList.ConfigResponseMessageBuilder DEFAULT_MESSAGE_BUILDER =
        new DefaultMessageBuilder();

    private final NmxField m_uri;
    private final String m_label;
    private final String m_message;
    private final MessageType m_messageType;
    private final ActivityType m_activityType;

    /**
     * Creates a new response
     *
     * @param type severity of the message
     * @param activity the activity the message relates to
     * @param uri the uri of the affected resource field, or null if
     * irrelevant
     * @param label the label of the affected resource, or the empty String if irrelevant
     * @param message a description of the error, should be a short phrase that starts with a 
     *        capital letter and does not have a trailing period
     */
    public ConfigResponse(
        MessageType type, ActivityType activity, 
        NmxField uri, String label, String message) {
        // Only uri and activity may be null. A null uri becomes BLANK_TOKEN, so equals and
        // hashCode can call getUri safely.
        if (type == null || label == null || message == null) {
            throw new IllegalArgumentException();
        }
        m_message = message;
        m_label = label;
        m_uri = (uri == null) ? TokenConstants.BLANK_TOKEN : uri;
        m_messageType = type;
        m_activityType = activity;
    }

    /**
     * Parses a list of triples into a list of responses
     *
     * @param triples contains subject info, uri of error/warning, and object contains a message,
     * e.g. "Invalid configuration"
     * @param activity kind of modifying action this response is for
     * @return a list of responses
     */
    public static Collection<ConfigResponse> parseResponses(
        RdfModelReadOnly triples, ActivityType activity, String label) {
        Collection<ConfigResponse> result = new LinkedList();
        for (NmxField subject : triples.getSubjects()) {
            for (Triple triple : triples.getWithSubject(subject)) {
                result.add(new ConfigResponse(triple, activity, label));
            }
        }
        return result;
    }

    /**
     * Skips the constructor's null checks. The predicate must be an info, warning or error term,
     * or IllegalArgumentException is thrown.
     */
    public ConfigResponse(
        Triple triple, ActivityType activity, String label) {
        m_uri = triple.getSubjectField();
        m_activityType = activity;
        m_message = triple.getObject();
        m_label = label;
        m_messageType = getMessageTypeFromPredicate(triple);
    }

    private MessageType getMessageTypeFromPredicate(Triple triple) {
        NmxField predicate = triple.getPredicateField();
        if (predicate.equals(PredefinedTokens.NMX_TERMS_INFO)) {
            return MessageType.INFO;
        } else if (predicate.equals(PredefinedTokens.NMX_TERMS_WARNING)) {
            return MessageType.WARNING;
        } else if (predicate.equals(PredefinedTokens.NMX_TERMS_ERROR)) {
            return MessageType.ERROR;
        } else {
            throw new IllegalArgumentException("Unknown predicate: " + predicate);
        }
    }

    /**
     * Determines if the response is a success (is not an error).
     *
     * @return <code>true</code> if the corresponding action succeeded, <code>false</code> if not
     */
    public boolean isSuccess() {
        // WARNING and INFO both count as success.
        return m_messageType != MessageType.ERROR;
    }

    /**
     * Gets the severity of the response
     *
     * @return warning, error, etc.
     */
    public MessageType getType() {
        return m_messageType;
    }

    public NmxField getUri() {
        return m_uri;
    }

    public String getLabel() {
        return m_label;
    }

    public String getMessage() {
        return m_message;
    }

    public MessageType getMessageType() {
        return m_messageType;
    }

    public ActivityType getActivityType() {
        return m_activityType;
    }

    public String getMessage(final ConfigResponseList.ConfigResponseMessageBuilder builder) {
        StringBuilder buffer = new StringBuilder();
        builder.getString(buffer, this);
        return buffer.toString();
    }
    
    @Override
    public String toString() {
        return getMessage(DEFAULT_MESSAGE_BUILDER);
    }

    /**
     * First comparison is done based on the message type, next comparison
     * on activity type, and finally on label.
     *
     * @param that other instance to compare to
     * @return a negative, zero, or positive integer
     */
    @Override
    public int compareTo(ConfigResponse that) {
        // severity first
        int result = getMessageType().compareTo(that.getMessageType());
        // Enum order decides the sort, so errors come before warnings, and PROPOSE before COMMIT
        // for the same severity.
        if (result == 0) {
            // if severity is same, then compare at what activity state (no activity first)
            result = Comparator.nullsFirst(Comparator.<ActivityType>naturalOrder())
                .compare(getActivityType(), that.getActivityType());
            if (result == 0) {
                result = getLabel().compareTo(that.getLabel());
            }
        }
        return result;
    }

    /**
     * The message text is not compared, so two responses that differ only in message are equal.
     * hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        ConfigResponse that = (ConfigResponse) obj;
        return (
            this.getMessageType().equals(that.getMessageType()) && 
            Objects.equals(this.getActivityType(), that.getActivityType()) && 
            this.getUri().equals(that.getUri()) && 
            this.getLabel().equals(that.getLabel()));
    }

    @Override
    public int hashCode() {
        int h = getUri().hashCode();
        h = 31 * h + this.getMessageType().hashCode();
        h = 31 * h + Objects.hashCode(this.getActivityType());
        h = 31 * h + this.getLabel().hashCode();
        return h;
    }
    
    /**
     * Convenience method to convert this into a triple, which can be
     * sent to the client/user
     *
     * @return <code> Triple</code> with info about this error/warning
     */
    public Triple getResponseTriple() {
        // Newlines become a backslash followed by n, so the message stays on one line in the
        // literal.
        String message = toString();
        return TripleFactory.triple(
            m_uri, 
            getMessageTypePredicate(), 
            NmxString.get(message.replaceAll("\n", "\\\\n")), 
            true);
    }

    /**
     * Anything that is neither ERROR nor WARNING maps to the info term.
     */
    private NmxField getMessageTypePredicate() {

        if (getType() == MessageType.ERROR) {
            return NmxSchema.TERMS_ERROR;
        } else if (getType() == MessageType.WARNING) {
            return NmxSchema.TERMS_WARNING;
        } else {
            return NmxSchema.TERMS_INFO;
        }
    }
    
    private static class DefaultMessageBuilder implements ConfigResponseList.ConfigResponseMessageBuilder {
        
        DefaultMessageBuilder() {
        }
        
        @Override
        public void afterEachResponseExceptLast(StringBuilder buffer) {
            // do nothing
        }

        /**
         * Produces e.g. "ERROR during apply from Station1: Bad value". The activity is shown only
         * for errors, and blank labels are left out.
         */
        @Override
        public void getString(StringBuilder message, final ConfigResponse response) {
            message.append(response.getMessageType());
            if (response.getActivityType() != null && !response.isSuccess()) {
                message.append(" during ");
                message.append(response.getActivityType().getLabel());
            }
            String label = response.getLabel();
            if (label != null && label.trim().length() > 0) {
                message.append(" from ");
                message.append(label);
            }
            message.append(": ");
            message.append(response.getMessage());
        }
        
    }
}
