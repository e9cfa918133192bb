package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.util.Log;

import java.util.regex.Pattern;

/**
 * Checks the text of a value against inclusive length limits and, optionally, a regular
 * expression that the whole text must match. The limits are read from and written to the model;
 * the expression is not, so a validator reloaded from the model checks lengths only.
 */
public class StringValidator extends AbstractRdfDefinedValidator {

    /**
     * Null when any text is accepted.
     */
    private final Pattern m_pattern;
    /**
     * A minimum of 0 and a maximum of Integer.MAX_VALUE both mean no limit.
     */
    private int m_minLength = 0;
    private int m_maxLength = Integer.MAX_VALUE;

    /**
     * Length limits come from the model.
     */
    public StringValidator(ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri) {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_STRING);
        m_pattern = null;
        try {
            m_maxLength = getMaxLength(rdf, getUri());
            m_minLength = getLength(rdf, getUri(), ConfigSchema.TERMS_MINLENGTH, 0);
        } catch (MultipleValuesException e) {
            Log.warning(this, 1, "Multiple length limits for " + getUri(), e);
        }
    }

    /**
     * The whole text must match the given regular expression.
     */
    public StringValidator(NmxField validatorResourceUri, String regex) {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_STRING);
        m_pattern = Pattern.compile(regex);
    }

    /**
     * Returns Integer.MAX_VALUE when the validator has no numeric maximum length.
     */
    public static int getMaxLength(ConfigurationRdfModelReadOnly rdf, NmxField validatorUri)
        throws MultipleValuesException {

        return getLength(rdf, validatorUri, ConfigSchema.TERMS_MAXLENGTH, Integer.MAX_VALUE);
    }

    private static int getLength(
        ConfigurationRdfModelReadOnly rdf, NmxField validatorUri, NmxField term, int defaultLength)
        throws MultipleValuesException {

        NmxField length = rdf.getObjectWithSubjectPredicate(validatorUri, term);
        if (length != null && length.isNumber()) {
            return ((NmxNumber) length).intValue();
        } else {
            return defaultLength;
        }
    }

    @Override
    public void addMetadata(ConfigurationRdfModel meta) {
        super.addMetadata(meta);
        // Only limits that are set are written, so no limit stays implicit in the metadata.
        if (m_maxLength != Integer.MAX_VALUE) {
            meta.addTriple(getUri(), ConfigSchema.TERMS_MAXLENGTH, NmxNumber.get(m_maxLength), true);
        }
        if (m_minLength != 0) {
            meta.addTriple(getUri(), ConfigSchema.TERMS_MINLENGTH, NmxNumber.get(m_minLength), true);
        }
    }

    /**
     * Empty text is valid when no minimum length is set, as for the other text validators.
     * Otherwise a failure throws with the reason.
     */
    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        String valueToCheck = value.getString();
        int length = valueToCheck.length();
        if (length == 0 && m_minLength == 0) {
            return true;
        }
        if (length < m_minLength) {
            throw new ValidationException("Value must have at least " + m_minLength + " characters");
        } else if (length > m_maxLength) {
            throw new ValidationException("Value must have at most " + m_maxLength + " characters");
        }
        if (m_pattern != null && !m_pattern.matcher(valueToCheck).matches()) {
            throw new ValidationException(valueToCheck + " does not match " + m_pattern.pattern());
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(m_minLength);
        result.append(" - ");
        result.append(m_maxLength == Integer.MAX_VALUE ? "any" : Integer.toString(m_maxLength));
        result.append(" characters");
        if (m_pattern != null) {
            result.append(" matching ").append(m_pattern.pattern());
        }
        return result.toString();
    }
}
