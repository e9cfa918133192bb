package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.util.Log;

/**
 * The AbstractResourceHelper class provides a collection of useful methods for
 * retrieving values from the ConfigService.
 */
public class AbstractResourceHelper {
    private final InstrumentId m_instrumentId;

    /**
     * CTOR.
     *
     * @param instrumentId
     */
    public AbstractResourceHelper(final InstrumentId instrumentId) {
        m_instrumentId = instrumentId;
    }

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    protected ConfigurationRdfModelReadOnly getRdf() {
        return getConfigService().getRdf();
    }

    protected InstrumentConfigService getConfigService() {
        // The service is looked up by instrument id on every call, not held.
        return ConfigServiceFinder.get(m_instrumentId);
    }

    /**
     * Returns the value of the resource for the parentType, otherType, or null
     * if no such resource exists in config.
     * 
     * @param parentType
     * @param otherType
     */
    protected NmxField getResourceValue(final NmxField parentType,
                                        final NmxField otherType) {
        final NmxField result;
        final NmxField resource = getRdf().getResource(parentType, -1, otherType, -1);
        if (resource == null) {
            result = null;
        } else {
            result = getResourceValue(resource);
        }
        return result;
    }

    /**
     * Returns the value for the specified resource name.
     * 
     * @param resourceName
     * @return the value, or null if a mapping doesn't exist
     */
    protected NmxField getResourceValueByName(final NmxField resourceName) {
        return getConfigService().getValueByName(resourceName);
    }

    /**
     * Returns the value for the specified resource.
     * 
     * @param resource
     * @return the value, or null if a mapping doesn't exist
     */
    protected NmxField getResourceValue(final NmxField resource) {
        return getConfigService().getValue(resource);
    }

    /**
     * Returns the int value for the specified resource name.
     * 
     * @param resourceName
     */
    protected int getIntValue(final NmxField resourceName) {
        final NmxNumber number = getNumberForName(resourceName);
        // There is no null check here; getNumberForName returns null for a missing or non-integer
        // value.
        return number.intValue();
    }

    protected NmxNumber getNumber(final NmxField value) {
        // No resource is known here, so a warning for a null value names the resource as null.
        return getNumber(null, value);
    }

    /**
     * Returns the NmxNumber for the specified resource
     * 
     * @param resource
     * @return the value, or null if no number is defined by the resource
     */
    protected NmxNumber getNumberValue(final NmxField resource) {
        final NmxField value = getResourceValue(resource);
        return getNumber(resource, value);
    }

    /**
     * Returns the NmxNumber for the specified URI resource name.
     * 
     * @param resourceName
     * @return the value, or null if no number is defined by the resource
     */
    protected NmxNumber getNumberForName(final NmxField resourceName) {
        final NmxField resource = getConfigService().getResourceByName(resourceName);
        return getNumberValue(resource);
    }

    private NmxNumber getNumber(final NmxField resource, final NmxField value) {
        NmxNumber number;
        // A missing value logs a warning and yields null rather than throwing.
        if (value == null) {
            Log.warning(this, 1, "No resource for " + resource);
            number = null;
        } else if (value.isNumber()) {
            number = (NmxNumber) value;
        } else {
            try {
                // Only plain integers are accepted, after trimming. For example, " 42 " gives 42,
                // while "4.2" is logged and yields null.
                number = NmxNumber.get(Integer.parseInt(value.getString().trim()));
            } catch (NumberFormatException e) {
                Log.warning(this, 1, "Expected number, but got " + value + " for " + resource);
                number = null;
            }
        }
        return number;
    }

    protected NmxBoolean getBoolean(final NmxField value) {
        final NmxBoolean result;
        if (value == null) {
            result = null;
        } else if (value.isBoolean()) {
            result = (NmxBoolean) value;
        } else {
            // Boolean.valueOf is true only for "true" in any case and false for any other text. So
            // a non-null value never yields null.
            result = NmxBoolean.get(Boolean.valueOf(value.getString()));
        }
        return result;
    }
}
