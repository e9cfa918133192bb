/*
 * Validates time values given either as whole seconds or as "yyyy-MM-dd HH:mm:ss" strings, against
 * inclusive seconds bounds and an optional ban on future times. The RDF constructor loads the
 * bounds and the future flag from the model; the other constructors keep the defaults of 0,
 * DEFAULT_MAX_TIME and true. addMetadata writes back only the settings that differ from those
 * defaults. A range or parse failure is thrown as ValidationException rather than returned as
 * false.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.text.ParseException;
import java.util.Date;

public class DateValidator
    extends AbstractRdfDefinedValidator {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // largest unsigned 32-bit seconds value
    private static final long DEFAULT_MAX_TIME = (1L << 32) - 1;
    private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_DATE;

    private long m_minTime = 0;
    private long m_maxTime = DEFAULT_MAX_TIME;
    private boolean m_allowFutureTime = true;

    public DateValidator(ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri) {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_DATE);
        setMaxTime(getMaxTime(rdf));
        setMinTime(getMinTime(rdf));
        setAllowFutureTime(isAllowFutureTime(rdf));
    }

    public DateValidator(InstrumentId id) {
        // The URI is a multi-field of the instrument id and the shared date-validator resource.
        super(MultiField.get(new NmxField[] {id, URI}), ConfigSchema.TYPE_VALIDATOR_DATE);
    }

    public DateValidator(NmxField uri) {
        super(uri, ConfigSchema.TYPE_VALIDATOR_DATE);
    }

    protected DateValidator(NmxField uri, NmxField type) {
        super(uri, type);
    }

    @Override
    public void addMetadata(ConfigurationRdfModel meta) {
        super.addMetadata(meta);
        // Default settings are not written, so a model read back through the RDF constructor
        // restores the same defaults.
        if (getMaxTime() != DEFAULT_MAX_TIME) {
            meta.setMaxValue(getUri(), NmxNumber.get(getMaxTime()));
        }
        if (getMinTime() != 0) {
            meta.setMinValue(getUri(), NmxNumber.get(getMinTime()));
        }
        if (!isAllowFutureTime()) {
            meta.addTriple(meta.addTriple(getUri(), ConfigSchema.TERMS_ALLOWFUTURETIME, NmxBoolean.FALSE, true));
        }
    }

    /**
     * validate a date field.
     * The value may be a number of seconds or a date in DATE_FORMAT.
     */
    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        String valueToCheck = value.getString();
        return this.isValid(valueToCheck);
    }

    public boolean isValid(String valueToCheck) throws ValidationException {
        // An empty string always passes, before any bounds check.
        if (valueToCheck.length() == 0) {
            return true;
        }
        try {
            // Tried first as seconds after trimming, so " 42 " is checked as 42 seconds. A
            // negative number is below the default minimum of 0 and throws.
            long value = Long.parseLong(valueToCheck.trim());
            return areTimeSecondsValid(value);
        } catch (NumberFormatException e) {
            // Keep checking
        }

        DateFormatter fmt = DateFormatterImpl.get(DATE_FORMAT);
        Date date = null;
        try {
            // The date string is parsed untrimmed, so surrounding spaces fail here even though the
            // numeric path allowed them.
            date = fmt.parse(valueToCheck);
        } catch (ParseException pe) {
            throw new ValidationException(valueToCheck + " is not formatted " + DATE_FORMAT);
        }
        // Milliseconds are converted to seconds by integer division, which drops any sub-second
        // part.
        return areTimeSecondsValid(date.getTime() / 1000);
    }

    /**
     * Checked in order: the minimum, then the maximum, then the future ban against the current
     * clock in seconds. Returns only true; every failure throws.
     */
    private boolean areTimeSecondsValid(long time)
        throws ValidationException {

        if (time < getMinTime()) {
            throw new ValidationException(
                "Value must be >= " + getFormattedTime(getMinTime()));
        } else if (time > getMaxTime()) {
            throw new ValidationException(
                "Value must be <= " + getFormattedTime(getMaxTime()));
        } else if (!isAllowFutureTime() && time > System.currentTimeMillis() / 1000) {
            throw new ValidationException("Value must not be in the future");
        }
        return true;
    }

    private String getFormattedTime(long time) {
        return DateFormats.getISO8601NoZone().format(Time.secondsToMillis(time));
    }

    public long getMinTime() {
        return m_minTime;
    }

    /**
     * Falls back to 0 when the minimum is missing or not numeric.
     */
    private long getMinTime(ConfigurationRdfModelReadOnly rdf) {
        NmxField min = rdf.getMinimumValue(getUri());
        if (min != null && min.isNumber()) {
            return ((NmxNumber) min).longValue();
        } else {
            return 0;
        }
    }

    public void setMinTime(long time) {
        m_minTime = time;
    }

    public long getMaxTime() {
        return m_maxTime;
    }

    /**
     * Falls back to DEFAULT_MAX_TIME when the maximum is missing or not numeric.
     */
    private long getMaxTime(ConfigurationRdfModelReadOnly rdf) {
        NmxField max = rdf.getMaximumValue(getUri());
        if (max != null && max.isNumber()) {
            return ((NmxNumber) max).longValue();
        } else {
            return DEFAULT_MAX_TIME;
        }
    }

    public void setMaxTime(long time) {
        m_maxTime = time;
    }

    public boolean isAllowFutureTime() {
        return m_allowFutureTime;
    }

    /**
     * A missing or non-boolean value allows future times. Multiple values are logged and also
     * allow them.
     */
    private boolean isAllowFutureTime(ConfigurationRdfModelReadOnly rdf) {
        try {
            NmxField object = rdf.getObjectWithSubjectPredicate(getUri(), ConfigSchema.TERMS_ALLOWFUTURETIME);
            if (object == null || !object.isBoolean()) {
                return true;
            }
            return ((NmxBoolean) object).is();
        } catch (MultipleValuesException e) {
            Log.warning(this, 1, "Multiple values for allow future time of " + getUri());
        }
        return true;
    }

    public void setAllowFutureTime(boolean allow) {
        m_allowFutureTime = allow;
    }

    @Override
    public String toString() {
        // Default bounds print as "any", so an unbounded validator reads "any - any".
        StringBuffer result = new StringBuffer();
        long min = getMinTime();
        result.append(min == 0 ? "any" : getFormattedTime(min));
        result.append(" - ");
        long max = getMaxTime();
        result.append(max == DEFAULT_MAX_TIME ? "any" : getFormattedTime(max));
        return result.toString();
    }
}
