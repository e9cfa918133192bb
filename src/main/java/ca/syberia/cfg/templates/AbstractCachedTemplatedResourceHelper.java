/*
 * Memoizes the superclass lookups in four maps, one per lookup form: by resource, by resource
 * name, by part type, and by the pair of parent type and type. Each cached getter checks its map,
 * calls the superclass lookup on a miss and stores the result. Once init has registered the helper
 * as an observer of its entry, any value change clears every map through resetAll, so later
 * lookups go back to the configuration.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.ArrayHashKey;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class is the basis for helper classes that cache the values of
 * template-based resources.
 */
@NotThreadSafe
public abstract class AbstractCachedTemplatedResourceHelper extends AbstractTemplatedResourceHelper implements ResourceValueObserver {
    private final Map<NmxField, NmxField> m_valueCacheByResource;
    private final Map<NmxField, NmxField> m_valueCacheByName;
    private final Map<NmxField, NmxField> m_valueCacheByType;
    /**
     * The parentType and type pair is wrapped in one key, so the two-argument lookup has its own
     * cache separate from the single-resource one.
     */
    private final Map<ArrayHashKey, NmxField> m_valueCacheByTypes;

    protected AbstractCachedTemplatedResourceHelper(final InstrumentId owner,
                                                    final NmxField entry) {
        super(owner, entry);
        m_valueCacheByResource = new HashMap<NmxField, NmxField>();
        m_valueCacheByName = new HashMap<NmxField, NmxField>();
        m_valueCacheByType = new HashMap<NmxField, NmxField>();
        m_valueCacheByTypes = new HashMap<ArrayHashKey, NmxField>();
    }

    /**
     * Every cached value is dropped at once, so a change to one resource means all of them are
     * fetched again.
     */
    protected void resetAll() {
        m_valueCacheByResource.clear();
        m_valueCacheByName.clear();
        m_valueCacheByType.clear();
        m_valueCacheByTypes.clear();
    }

    /**
     * Until this runs, no change notifications reach resourceValueChanged and cached values are
     * never cleared.
     */
    protected void init() {
        registerObserver(this);
    }

    public void resourceValueChanged(final NmxField resource,
                                     final NmxField oldValue,
                                     final NmxField newValue) {
        // Which resource changed and its old and new values are ignored; the whole cache is
        // cleared.
        resetAll();
    }

    protected NmxField getResourceValue(final NmxField parentType,
                                        final NmxField type) {
        final ArrayHashKey key = new ArrayHashKey(new NmxField[] { parentType, type });
        NmxField value = m_valueCacheByTypes.get(key);
        // A null from the superclass is stored too, but get also returns null for it, so a lookup
        // that finds nothing goes to the superclass on every call.
        if (value == null) {
            value = super.getResourceValue(parentType, type);
            m_valueCacheByTypes.put(key, value);
        }
        return value;
    }
    
    protected NmxField getResourceValue(final NmxField resource) {
        NmxField value = m_valueCacheByResource.get(resource);
        if (value == null) {
            value = super.getResourceValue(resource);
            m_valueCacheByResource.put(resource, value);
        }
        return value;
    }

    protected NmxField getResourceValueByName(final NmxField resourceName) {
        NmxField value = m_valueCacheByName.get(resourceName);
        if (value == null) {
            value = super.getResourceValueByName(resourceName);
            m_valueCacheByName.put(resourceName, value);
        }
        return value;
    }
    
    protected NmxField getResourceValueWithType(final NmxField type,
                                                final NmxField defaultValueIfUnknown) {
        NmxField value = m_valueCacheByType.get(type);
        if (value == null) {
            value = super.getResourceValueWithType(type);
            // Only the found value is cached under the type, so each call gets its own default.
            m_valueCacheByType.put(type, value);
            // For example, an unknown type called with default D returns D, and a later call with
            // default E returns E, because neither default is stored.
            if (value == null) {
                // if the value is not found in the resources, fall back to
                // the given default
                value = defaultValueIfUnknown;
            }
        }
        return value;
    }

    protected NmxField getResourceValueWithType(final NmxField type) {
        // A null default is passed, so an unknown type yields null.
        return getResourceValueWithType(type, null);
    }
}
