/*
 * Collects pending resource/value changes for a configuration bean as a map, building the keys and
 * values from strings through NmxFieldFactory and loadValueField. When doApply reports failure,
 * the pending changes and the model state are cleared. The response list is formatted into one
 * message, one line per response.
 */
package ca.syberia.cfg.ui.cache.gwt;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ui.AbstractConfigurationBean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GwtConfigurationBean extends AbstractConfigurationBean {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by resource, so adding a change for the same resource again replaces the earlier
     * value.
     */
    private final Map<NmxField, NmxField> m_changes = new HashMap<NmxField, NmxField>();

    @Override
    public void clearResourceChanges() {
        m_changes.clear();
    }

    @Override
    public Map<NmxField, NmxField> getResourceChanges() {
        // Returns the live map, not a copy, so callers see later additions and clears.
        return m_changes;
    }

    /**
     * Adds a change to the bean from string forms of the resource and its value.
     * @param resourceString resource to add to the changes
     * @param value new value of the resource
     */
    public void addResourceChange(String resourceString, String value) {
        NmxField resource = NmxFieldFactory.loadResource(resourceString);
        m_changes.put(resource, loadValueField(resource, value));
    }

    @Override
    public void setTargetField(NmxField target) {
        super.setTargetField(target);
    }

    @Override
    public ConfigurationRdfModelReadOnly getRdf() {
        return super.getRdf();
    }

    @Override
    public boolean doApply() {
        // Success leaves the state as it is. Failure drops the resource changes, the model and the
        // base-class changes, in that order.
        boolean result = super.doApply();
        if (!result) {
            clearResourceChanges();
            clearModel();
            clearChanges();
        }
        return result;
    }

    @Override
    protected void setMessage(ConfigResponseList response) {
        StringBuffer message = new StringBuffer();
        Iterator<ConfigResponse> it = response.iterator();
        while (it.hasNext()) {
            ConfigResponse configResponse = it.next();
            if (configResponse.getUri() != null) {
                message.append("Result for ").append(getLabelWithoutUnits(configResponse.getUri())).append(": ");
            }
            message.append(configResponse.getMessage());
            if (it.hasNext()) {
                message.append('\n');
            }
        }
        setMessage(message.toString());
    }
}
