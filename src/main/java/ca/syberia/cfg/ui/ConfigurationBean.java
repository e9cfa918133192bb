package ca.syberia.cfg.ui;

import ca.syberia.field.NmxField;

import java.util.HashMap;
import java.util.Map;

/**
 * The session bean of the configuration pages, stored in the session under
 * SESSION_ATTRIBUTE_CONFIG_BEAN. Changes are kept by resource, so a later change to the same
 * resource replaces the earlier one.
 */
public class ConfigurationBean extends AbstractConfigurationBean {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    private final Map<NmxField, NmxField> m_changes = new HashMap<NmxField, NmxField>();

    public ConfigurationBean() {
        super();
    }

    @Override
    public void clearResourceChanges() {
        m_changes.clear();
    }

    @Override
    public Map<NmxField, NmxField> getResourceChanges() {
        // Returns the live map. Callers that change it change the pending set.
        return m_changes;
    }
}
