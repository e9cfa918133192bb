/*
 * Works out, once per view resource, how a configuration UI should show that resource. The
 * constructor reads the read-only RDF model and picks one widget type: list box, check box, date
 * box, text box, or unknown when the resource is not modifiable. It also records the literal flag
 * and the units, plus valid values or a maximum length where the widget type needs them. The
 * public getters then answer from these stored fields. The one exception is getValidValues, which
 * may go back to the model when values were not cached.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewItemCacheImpl extends AbstractViewCache implements ViewItemCache {

    /** Maximum field length if maximum is unknown or too large */
    private static final int MAX_CHARACTERS = 50;
    /**
     * One of the TYPE_* constants, fixed in the constructor. Non-modifiable resources get
     * TYPE_UNKNOWN whatever their validator says.
     */
    private final int m_type;
    private final boolean m_modifiable;
    /**
     * Three states: null means not a list box, or loading failed. An empty list means the values
     * are fetched on every getValidValues call. A non-empty list is the cached pairs.
     */
    private final List<NmxField[]> m_validValues;
    /**
     * Set only for text boxes; null for every other widget type.
     */
    private final String m_maxLength;
    private final NmxField m_units;
    private final boolean m_literal;

    public ViewItemCacheImpl(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        super(rdf, resource);
        // This flag and the units are computed for every resource, modifiable or not.
        m_literal = rdf.isValueLiteral(getResourceModel());
        m_modifiable = isModifiable(rdf, resource);
        if (m_modifiable) {
            // The order of tests sets precedence: a valid-values validator wins over boolean or
            // date typing, and the text box is the fallback.
            if (isListBox(rdf, resource)) {
                m_type = TYPE_LISTBOX;
                // Values are cached only when shouldCacheValidValues allows it; otherwise the
                // empty list marks them for lookup on each request.
                if (shouldCacheValidValues(rdf)) {
                    m_validValues = getValidValuesWithLabels(rdf, resource);
                } else {
                    m_validValues = Collections.emptyList();
                }
                m_maxLength = null;
            } else if (isCheckBox(rdf, resource)) {
                m_type = TYPE_CHECKBOX;
                m_validValues = null;
                m_maxLength = null;
            } else if (isDateBox(rdf, resource)) {
                m_type = TYPE_DATEBOX;
                m_validValues = null;
                m_maxLength = null;
            } else {
                m_type = TYPE_TEXTBOX;
                m_validValues = null;
                m_maxLength = getMaxLength(rdf, resource);
            }
        } else {
            m_type = TYPE_UNKNOWN;
            m_validValues = null;
            m_maxLength = null;
        }
        m_units = rdf.getUnits(resource);
    }

    @Override
    public boolean isLiteral() {
        return m_literal;
    }

    @Override
    public int getType() {
        return m_type;
    }

    @Override
    public NmxField getUnits() {
        return m_units;
    }

    @Override
    public boolean isModifiable() {
        return m_modifiable;
    }

    @Override
    public List<NmxField[]> getValidValues(ConfigurationRdfModelReadOnly rdf) {
        // Null here means the resource is not a list box, or loading failed in the constructor.
        if (m_validValues == null) {
            return null;
        }
        // An empty list triggers a fresh lookup against the caller's model, using
        // getViewResource() as the resource. A cached list is returned as stored.
        return m_validValues.isEmpty() ?
            getValidValuesWithLabels(rdf, getViewResource()) :
            m_validValues;
    }

    @Override
    public String getMaxLength() {
        return m_maxLength;
    }

    /**
     * Derives the text box width as a string. A known total-digit count gets one added, so 5
     * digits gives "6". An unknown count (Integer.MAX_VALUE) falls back to a string validator's
     * maximum, if there is one. A result that is still MAX_VALUE, or is negative, becomes
     * MAX_CHARACTERS, so "50".
     */
    private String getMaxLength(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        int max = rdf.getTotalDigits(resource);
        if (max == Integer.MAX_VALUE) {
            try {
	            NmxField validator = rdf.getValidator(resource);
	            if (validator != null) {
	                NmxField type = rdf.getType(validator);
	                if (type != null && type.equals(ConfigSchema.TYPE_VALIDATOR_STRING)) {
	                    max = StringValidator.getMaxLength(rdf, validator);
	                }
	            }
            } catch (MultipleValuesException e) {
                // A lookup failure is logged, and max keeps MAX_VALUE, which the final clamp turns
                // into 50.
                Log.warning(this, 2, "Could not determine max length for " + resource, e);
            }
        } else {
            max += 1;
        }
        // Make sure the length is within reasonable values
        return Integer.toString(max == Integer.MAX_VALUE || max < 0 ? MAX_CHARACTERS : max);
    }

    /**
     * Caching is allowed only when a validator exists and it has no TERMS_VALIDVALUEPARTOWNER
     * entries. A missing validator, or multiple validators, both give false.
     */
    private boolean shouldCacheValidValues(ConfigurationRdfModelReadOnly rdf) {
        try {
            NmxField validator = rdf.getValidator(getResourceModel());
            if (validator == null) {
                return false;
            }
            return rdf.getCollectionWithSubjectPredicate(
                validator, ConfigSchema.TERMS_VALIDVALUEPARTOWNER).isEmpty();
        } catch (MultipleValuesException e) {
        }
        return false;
    }

    /**
     * Builds [value, label] pairs, and each view value is replaced by its model resource first. A
     * value without a label uses itself as its label. A SchemaException is logged and gives null
     * instead of a list.
     */
    private List<NmxField[]> getValidValuesWithLabels(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        try {
            List<NmxField> values = rdf.getValidValuesForResource(resource);
            List<NmxField[]> result = new ArrayList<NmxField[]>(values.size());
            for (NmxField value : values) {
                if (rdf.isView(value)) {
                    value = rdf.getModelForView(value);
                }
                NmxField label = rdf.getLabelField(value);
                result.add(new NmxField[] {value, label == null ? value : label});
            }
            return result;
        } catch (SchemaException e) {
            Log.warning(this, 5, "Error getting Valid Values for " + resource, e);
            return null;
        }
    }

    /**
     * Any exception from the model counts as not modifiable, so the resource ends up TYPE_UNKNOWN.
     */
    private boolean isModifiable(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        boolean modifiable;
        try {
            modifiable = rdf.isModifiable(resource);
        } catch (Exception e) {
            modifiable = false;
        }
        return modifiable;
    }


    private boolean isCheckBox(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        return isValidatorType(rdf, resource, ConfigSchema.TYPE_VALIDATOR_BOOLEAN) ||
               isDataType(rdf, resource, NmxSchema.DATATYPE_BOOLEAN);
    }

    private boolean isDateBox(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        return isValidatorType(rdf, resource, ConfigSchema.TYPE_VALIDATOR_DATE) ||
            isDataType(rdf, resource, NmxSchema.DATATYPE_DATE);
    }

    private boolean isListBox(ConfigurationRdfModelReadOnly rdf, NmxField resource) {
        return isValidatorType(rdf, resource, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES);
    }

    /**
     * Compares the validator type of the resource exactly as given; views are not resolved to
     * their model here.
     */
    private boolean isValidatorType(ConfigurationRdfModelReadOnly rdf, NmxField resource, NmxField type) {
        NmxField validatorType = rdf.getValidatorType(resource);
        return validatorType != null && type.equals(validatorType);
    }

    /**
     * Views are resolved to their model resource before the data type is read. A missing data type
     * never matches.
     */
    private boolean isDataType(ConfigurationRdfModelReadOnly rdf, NmxField resource, NmxField type) {
        NmxField dataType;
        if (rdf.isView(resource)) {
            dataType = rdf.getDataType(rdf.getModelForView(resource));
        } else {
            dataType = rdf.getDataType(resource);
        }
        return (dataType != null && type.equals(dataType));
    }
}
