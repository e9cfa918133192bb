package ca.syberia.cfg.ui;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ui.cache.AbstractViewCache;
import ca.syberia.cfg.ui.cache.NullViewItemCache;
import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.cfg.ui.cache.ViewItemCache;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfChangeTracker;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.NumberFormatter;
import ca.syberia.util.StringHelper;
import ca.syberia.web.security.Permission;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.UserAuthorization;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for view configuration tables and data files.
 *
 */
public class RenderResourceBean implements Serializable {

    /** Name of URI parameter for primary key of a tuple. */
    public static final String PARAM_TARGET = "target";

    /** Prefix for hexadecimal values. */
    protected static final String HEX_PREFIX = "0x";

    /** Number format to use for floating point numbers, one per thread: DecimalFormat is not thread-safe. */
    private static final ThreadLocal<DecimalFormat> FLOATING_FORMAT =
            ThreadLocal.withInitial(() -> new DecimalFormat("0.0######"));
    /**
     * Scale used to round a float to seven decimal places: multiply, add 0.5, round down,
     * divide. For example, 1.5E-8 gives 0.15 + 0.5 = 0.65, which rounds down to 0 and formats as
     * "0.0".
     */
    private static final long SIGNIFICANT_DIGITS = 10000000;

    /** Sensible size for a text box. */
    private static final int TEXT_BOX_SIZE = 12;

    /** Sensible size for a date box. */
    private static final int DATE_BOX_SIZE = 20;

    /** Null cache for resources without caches */
    private static final ViewItemCache NULL_VIEW_ITEM_CACHE = new NullViewItemCache();

    /** Holds updates made by user. */
    private RdfChangeTracker m_rdfChanges;

    /** User logged into web site. */
    private String m_userId;

    /** Last result of an operation. */
    private String m_message;

    /** URI of resource being edited. */
    private NmxField m_currentResource;

    /**
     * Cached JavaScript handler for the current resource. It is reset whenever the current
     * resource changes.
     */
    private String m_onchange;

    /**
     * Clear data changes.
     */
    protected void clearModel() {
        clearChanges();
    }

    /**
     * Remove any accumulated data changes.
     */
    protected void clearChanges() {
        // The next call to getDataChanges creates a fresh tracker, so the change tracker is never
        // left null for callers.
        m_rdfChanges = null;
    }

    /**
     * Get stored configuration from the configuration service.
     *
     * @return populated Syberia RDF model
     */
    protected ConfigurationRdfModelReadOnly getRdf() {
        return ConfigServiceFinder.getGlobal().getRdf();
    }

    /**
     * Get the model holding changes made by the user.
     *
     * @return populated RDF model
     */
    protected NmxRdfModel getDataChanges() {
        return getRdfChangeTracker().getDataChanges();
    }

    private RdfChangeTracker getRdfChangeTracker() {
        //lazy init
        if (m_rdfChanges == null) {
            m_rdfChanges = new RdfChangeTracker();
        }
        return m_rdfChanges;
    }

    /**
     * Get the label of the supplied resource.
     */
    public String getLabel(NmxField resource) {
        ViewCache viewCache = getViewCache(resource);
        if (viewCache == null) {
            // Resources without a view cache take their label straight from the RDF model.
            return AbstractViewCache.getLabel(getRdf(), resource);
        }
        else {
            return viewCache.getLabel(getRdf());
        }
    }

    /**
     * Get the label of the supplied resource,
     * but without units (e.g. (Hz) or (n/a))
     */
    public String getLabelWithoutUnits(NmxField resource) {
        ViewCache viewCache = getViewCache(resource);
        if (viewCache == null) {
            return getRdf().getConfigLabel(resource);
        }
        else {
            return viewCache.getLabelWithoutUnits(getRdf());
        }
    }

    /**
     * Determine if a control should be disabled.
     *
     * @return true if there are no valid values
     */
    public boolean isDisabled() {
        // Only a list box with no choices is disabled. Text, check and date boxes never are.
        return isListBox() && getValidValues().size() == 0;
    }

    /**
     * Determine if the logged in user is authorized to perform the provided task.
     */
    protected boolean userHasPermission(NmxField permission) {
        UserAuthorization authorizationModel = getAuthorizationModel();
        //if security is not enabled, assume true
        if (authorizationModel == null) {
            return true;
        }
        return authorizationModel.userHasPermission(getUserId(), permission);
    }

    /**
     * Determine if the logged in user is authorized to perform the provided task.
     */
    protected boolean userHasPermission(HttpServletRequest request, Permission permission) {
        UserAuthorization authorizationModel = getAuthorizationModel();
        //if security is not enabled, assume true
        if (authorizationModel == null) {
            return true;
        }
        return authorizationModel.userHasPermission(request, permission);
    }

    /**
     * Get the authorization model.
     *
     * @return null if not found
     */
    private UserAuthorization getAuthorizationModel() {
        // A null service locator ends in the NullPointerException below, and any other locator
        // type in the ClassCastException. Both return null, which the permission checks treat as
        // granting everything.
        try {
            SecurityLocator securityLocator =
                (SecurityLocator) GlobalServiceLocator.getServiceLocator();
            return securityLocator.getUserAuthorization();
        }
        catch (NullPointerException e) {
            //no service locator
            return null;
        }
        catch (ClassCastException e) {
            //wrong service locator type
            return null;
        }
    }

    /** Set ID of user logged in to site. */
    public void setUserId(String userId) {
        m_userId = userId;
    }

    /** Get ID of user logged in to site. */
    public String getUserId() {
        return m_userId;
    }

    /** Set URI of resource being edited. */
    public void setCurrentResource(NmxField currentResource) {
        // Clearing here forces the handler to be regenerated for the new resource. It also
        // discards any handler given to setOnChange, so set the resource first.
        m_onchange = null;
        m_currentResource = currentResource;
    }

    /** Get URI of resource being edited. */
    public NmxField getCurrentResource() {
        return m_currentResource;
    }

    /** Get the DOM compatible ID of current resource. */
    public String getDomId() {
        return getDomIdForResource(m_currentResource);
    }

    /** Get the DOM compatible ID of resource. */
    public static String getDomIdForResource(NmxField resource) {
        // Slashes become "__", so "a/b" gives "a__b". getResourceForDomId reverses this, and the
        // round trip is exact only when the URI contains no "__".
        return resource.toString().replaceAll("/", "__");
    }

    /** Turn a DOM compatible ID into an RDF URI. */
    public static NmxField getResourceForDomId(String domId) {
        return NmxFieldFactory.loadResource(domId.replaceAll("__", "/"));
    }

    /**
     * Get the onchange event handler.
     */
    public String getOnChange() {
        if (m_onchange == null) {
            m_onchange = getAddChangesJSCall();
        }
        return m_onchange;
    }

    private boolean isTypeOrSubclassOf(NmxField type, NmxField parentType) {
        // A type counts as a match for itself as well as for its subclasses.
        return (type.equals(parentType) || (getRdf().isSubClassOf(type, parentType)));
    }

    /**
     * Generate JavaScript call to add value on change.
     */
    private String getAddChangesJSCall() {
        // The result is either "addChangesIfValid( 'id', inclusiveInclusiveRange( 'id', lo, hi)
        // );", or the same call with "true" as the second argument. When there is no validator, or
        // several values cause MultipleValuesException, it falls back to "addChanges('id');".
        final NmxField model = getRdf().getModel(getCurrentResource());
        try {
            NmxField validator = getRdf().getValidator(model);
            if (validator != null) {
                StringBuffer out = new StringBuffer(20);
                out.append("addChangesIfValid( '");
                out.append(getDomId());
                out.append("', ");
                NmxField validatorType = getRdf().getValidatorType(model);
                if (validatorType != null) {
                    if (isTypeOrSubclassOf(
                            validatorType, PredefinedTokens.NMX_TYPE_VALIDATOR_RANGE)) {
                        // Expects at least two elements, read as lower then upper bound. Both
                        // bounds are inclusive.
                        float[] range = getRdf().getValidRange(model);
                        out.append("inclusiveInclusiveRange( '");
                        out.append(getDomId());
                        out.append("', ");
                        out.append(range[0]);
                        out.append(", ");
                        out.append(range[1]);
                        out.append(")");
                    }
                    else {
                        //no validator that the UI knows about, always valid
                        out.append("true");
                    }
                }
                else {
                    out.append("true");
                }
                out.append(" );");
                return out.toString();
            }
        }
        catch (MultipleValuesException e) {
            //Nothing to do
        }
        return "addChanges('" + getDomId() + "');";
    }

    /** Set the onchange event handler. Prevents default behaviour if set. */
    public void setOnChange(String onchange) {
        m_onchange = onchange;
    }

    /** Determine if current resource is list selection (can have only one value). */
    public boolean isListBox() {
        return getViewItemCache().getType() == ViewItemCache.TYPE_LISTBOX;
    }

    /** Determine if current resource is a check box (is true or false). */
    public boolean isCheckBox() {
        return getViewItemCache().getType() == ViewItemCache.TYPE_CHECKBOX;
    }

    /** Determine if current resource is a date box. */
    public boolean isDateBox() {
        return getViewItemCache().getType() == ViewItemCache.TYPE_DATEBOX;
    }

    /**
     * Determine if current resource is a text box (can be any value).
     */
    public boolean isTextBox() {
        return getViewItemCache().getType() == ViewItemCache.TYPE_TEXTBOX;
    }

    /** Get a reasonable size for a text box. */
    public int getTextBoxSize() {
        return TEXT_BOX_SIZE;
    }

    /** Get a reasonable size for text box meant to hold a date. */
    public int getDateBoxSize() {
        return DATE_BOX_SIZE;
    }

    /** Determine if the supplied resource is a static literal. */
    public boolean isLiteral(NmxField resource) {
        return getViewItemCache(resource).isLiteral();
    }

    /**
     * Get list of valid Syberia fields and labels for current list box.
     */
    public List<NmxField[]> getValidValues() {
        return getViewItemCache().getValidValues(getRdf());
    }

    /**
     * Get comment for current resource.
     */
    public String getComment() {
        return getViewItemCache().getComment();
    }

    /**
     * Get comment for resource.
     */
    public String getComment(NmxField resource) {
        ViewCache viewCache = getViewCache(resource);
        if (viewCache == null) {
            return AbstractViewCache.getComment(getRdf(), resource);
        }
        return viewCache.getComment();
    }

    /**
     * Get modifiability of supplied resource.
     */
    public boolean isModifiable(NmxField resource) {
        boolean modifiable = false;
        try {
            // Any failure while checking counts as not modifiable.
            modifiable = getRdf().isModifiable(resource);
        }
        catch (Exception e) { }
        return (modifiable);
    }

    /**
     * Get modifiability of current resource.
     */
    public boolean isModifiable() {
        return getViewItemCache().isModifiable();
    }

    /**
     * Get the view item cache for the supplied resource.
     */
    private ViewItemCache getViewItemCache(NmxField resource) {
        ViewCache cache = getViewCache(resource);
        if (cache == null) {
            // Callers never receive null: a missing cache, or one that is not a view item, yields
            // the shared null item cache.
            return NULL_VIEW_ITEM_CACHE;
        }
        try {
            return (ViewItemCache) cache;
        }
        catch (ClassCastException e) {
            Log.warning(this, 5, "Cache for " + resource
                    + " is not a view item", e);
            return NULL_VIEW_ITEM_CACHE;
        }
    }

    /**
     * Get the view item cache for the current resource.
     */
    private ViewItemCache getViewItemCache() {
        return getViewItemCache(getCurrentResource());
    }

    /** Get view cache for the current resource. */
    protected ViewCache getViewCache() {
        return getViewCache(getCurrentResource());
    }

    /** Get view cache for the supplied view. */
    protected ViewCache getViewCache(NmxField view) {
        return ConfigServiceFinder.getGlobal().getViewCache(view);
    }

    /**
     * Get current value of current resource.
     */
    public NmxField getCurrentValue() {
        NmxField resourceUri = getCurrentResourceModel();
        NmxField answer = getValue(resourceUri);
        // Never returns null. A missing value is logged and shown as the literal "Unknown Value".
        if (answer == null) {
            Log.warning(this, 5,
                    "Value of " + resourceUri + " is unknown");
            return NmxFieldFactory.loadLiteral("Unknown Value");
        }
        return answer;
    }

    /**
     * Get value of supplied resource.
     */
    protected NmxField getValue(NmxField resource) {
        //try to find changed value
        NmxField value = null;
        // A pending user change takes priority over the stored configuration value.
        if (getDataChanges() != null) {
            value = getDataChanges().getValue(resource);
        }
        //if no changes, get value from model
        if (value == null) {
            value = getRdf().getValue(resource);
        }
        return value;
    }

    /**
     * Get label corresponding to current value
     */
    public String getCurrentValueLabel() {
        NmxField resourceUri = getCurrentResourceModel();
        NmxField answer = getValue(resourceUri);
        return getDisplayString(resourceUri, answer);
    }

    /**
     * Get model (resource) of current resource.
     */
    private NmxField getCurrentResourceModel() {
        // Values are read from the resource model of the current view, not from the view resource
        // itself.
        return getViewCache().getResourceModel();
    }

    /** Clear the current message
     *
     */
    public void clearMessage() {
        m_message = null;
    }

    /** Get the earlier message from the model. */
    public String getMessage() {
        if (m_message == null) {
            // A single space, never null or empty, when no message is set.
            return " ";
        }
        return m_message;
    }

    /** Get the message adjusted to make acceptable HTML. */
    public String getHtmlMessage() {
        return replaceNewLines(getMessage());
    }

    private String replaceNewLines(String aMessage) {
        // Order matters. For example, "\n\nError: bad\nvalue" becomes "Error:
        // <BR>\nbad\n<BR>value". The newline added by the last step is not turned into another
        // <BR>, because the newline step has already run.
        String message = aMessage.replaceAll("^[\n]+", "");
        message = message.replaceAll("[\n]+", "\n<BR>");
        return message.replaceAll(": ", ": <BR>\n");
    }

    /** Set the current message.
     *
     * @param message to be displayed
     */
    protected void setMessage(String message) {
        m_message = message;
    }

    /**
     * Get the maximum length of the current resource's value.
     */
    public String getMaxLength() {
        return getViewItemCache().getMaxLength();
    }

    /**
     * Get measurement units for the supplied resource.
     * @param resource
     */
    public NmxField getUnits(NmxField resource) {
        return getViewItemCache(resource).getUnits();
    }

    /**
     * Get a text description of the supplied value.
     *
     * @param resourceUri that contains value
     * @param value to convert to string
     */
    private String getDisplayString(NmxField resourceUri, NmxField value) {
        if (value == null) {
            // A missing value displays as an empty string.
            return "";
        }
        if (value.isNumber()) {
            return getDisplayNumber(resourceUri, (NmxNumber) value, true);
        }
        // Non-numbers show their label if they have one, and otherwise their raw string.
        String label = getLabel(value);
        if (label != null) {
            return label;
        }
        return value.getString();
    }

    /**
     * Get the value as a string.
     */
    protected String getDisplayNumber(NmxField resource, NmxNumber number, boolean truncate) {
        String result = null;
        // Hexadecimal units take precedence over the number's type and skip truncation.
        if (isHexadecimal(resource)) {
            return makeHexString(number);
        }
        else if (number.isNumberDouble()) {
            // At least one and at most seven fraction digits, so 2.0 gives "2.0" and 0.123456789
            // gives "0.1234568".
            result = FLOATING_FORMAT.get().format(number.doubleValue());
        }
        else if (number.isNumberFloat()) {
            //potential for toString to generate E notation
            float floatValue = number.floatValue();
            String floatString = Float.toString(floatValue);
            if (!floatString.contains("E")) {
                //no E notation
                StringBuilder buffer = new StringBuilder();
                //split at "."
                String[] split = StringHelper.split(floatString, '.');
                buffer.append(split[0]);
                buffer.append('.');
                //trim extra zeros
                int numDigits = getNumDigits(split[1]);
                buffer.append(split[1].subSequence(0, numDigits));
                result = buffer.toString();
            }
            else {
                //too small or too big
                result = FLOATING_FORMAT.get().format(
                        Math.floor((number.floatValue() * (double) SIGNIFICANT_DIGITS) + 0.5f) / SIGNIFICANT_DIGITS);
            }
        }
        if (result != null) {
            //always do a final trim
            if (truncate) {
                // Total-digit and precision limits are applied to the formatted text, not to the
                // number.
                result = truncateNumber(resource, result);
            }
            return result;
        }
        // Numbers that are neither double nor float use toString and are never truncated.
        return number.toString();
    }

    /**
     * Get the number of digits up to the first group of zeros.
     *
     * @param string the number, stripped of integer part
     * @return number of digits inclusive of first zero
     */
    private int getNumDigits(String string) {
        // Returns the count of digits before a trailing run of zeros, with a minimum of 1. For
        // example, "2500" gives 2 and "000" gives 1.
        if (isAllZeros(string, 0)) {
            return 1;
        }
        for (int i = 1; i < string.length(); i++) {
            if (isAllZeros(string, i)) {
                return i;
            }
        }
        return string.length();
    }

    /**
     * Determine if the string is all zeros starting at the specified position.
     */
    private boolean isAllZeros(String string, int fromIndex) {
        for (int i = fromIndex; i < string.length(); i++) {
            if (string.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Truncate the number at the total digits and precision specified for the resource.
     *
     * @param resource the number is associated with
     * @param result a number formatted as a string
     * @return the input string truncated, if allowed
     */
    protected String truncateNumber(NmxField resource, String result) {
        int totalDigits = getTotalDigits(resource);
        // Integer.MAX_VALUE means no limit is set. The total-digit limit is applied before the
        // precision limit.
        if (totalDigits != Integer.MAX_VALUE) {
            result = NumberFormatter.truncToTotalDigits(result, totalDigits, false);
        }
        int fractionDigits = getFractionDigits(resource);
        if (fractionDigits != Integer.MAX_VALUE) {
            result = NumberFormatter.truncToPrecision(result, fractionDigits, false);
        }
        return result;
    }

    /**
     * Get the number of fraction digits for the supplied resource.
     *
     * @param resource of interest
     * @return number of digits or Integer.MAX_VALUE if not specified
     */
    protected int getFractionDigits(NmxField resource) {
        return getRdf().getFractionDigits(resource);
    }

    /**
     * Get the number of digits expected for the supplied resource.
     *
     * @param resource of interest
     * @return number of digits or Integer.MAX_VALUE if not specified
     */
    protected int getTotalDigits(NmxField resource) {
        return getRdf().getTotalDigits(resource);
    }

    /**
     * Determine if number for supplied resource is hexadecimal.
     */
    protected boolean isHexadecimal(NmxField resource) {
        // A number is treated as hexadecimal only when its units equal the hexadecimal unit token.
        return (getUnits(resource) != null)
                && (getUnits(resource).equals(PredefinedTokens.NMX_UNIT_HEXADECIMAL));
    }

    /**
     * Convert data to a hex value.
     *
     * @param number
     * @return 0x followed by at least four upper case hex digits
     */
    private String makeHexString(NmxNumber number) {
        // Uses the int value, so negative numbers come out as eight two's-complement digits. For
        // example, -1 gives "FFFFFFFF".
        StringBuffer hex = new StringBuffer(
                Integer.toHexString(number.intValue()).toUpperCase());
        while (hex.length() < 4) {
            // Inserts the character '0', so 26 gives "1A", padded to "001A" and returned as
            // "0x001A".
            hex.insert(0, 0);
        }
        return HEX_PREFIX + hex.toString();
    }
}
