/*
 * Builds a numbered configuration entry from a Template and keeps its parts reachable by type and
 * index. Construction walks the template's parts in a ResourceInfo: a part that has parts of its
 * own becomes a nested TemplatedEntry group, and any other part becomes a ConfigResource. A view
 * mapping is recorded for every part either way. Both kinds are stored in maps keyed by type
 * string plus type index, and the setValues and setValue lookups depend on those keys. addViewRdf
 * later hands the recorded mappings to the config service's ViewGuru before the base class adds
 * its own view data.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplatedEntry extends ResourceOwnerLocal {
    /**
     * Leaf resources of this entry, keyed by getResourceKey; filled only by
     * getOrAddConfigResource.
     */
    private final Map m_configResources = new HashMap();
    /**
     * Nested group entries, keyed the same way; filled only by getOrAddResourceGroup.
     */
    private final Map m_resourceGroups = new HashMap();
    private final Template m_template;
    private final int m_number;
    /**
     * Entry resource URI to template view mapping, whose value may be null; created lazily on the
     * first added part.
     */
    private Map m_viewMappings;

    /**
     * Rebuilds a stored entry: init gets no copy source, then the values stored in rdf under this
     * entry's own URI are applied. Unlike create, the label is not rewritten.
     */
    public static TemplatedEntry recreate(NmxField uri, ResourceInfo rdf, int number, Label label, Template template, boolean hasView) throws ValidationException {
        TemplatedEntry entry = new TemplatedEntry(uri, number, label, template);
        entry.init(rdf, hasView, null);
        entry.setValues(rdf, entry.getUri());
        return entry;
    }

    /**
     * The entry URI is taken from the template for the given number.
     */
    public static TemplatedEntry create(NmxField ownerUri, ResourceInfo rdf,  int number, Label label, Template template, boolean hasView, ResourceOwner entryToCopy) {
        return createChildGroup(template.getEntryUri(number), rdf, number, label, template, hasView, entryToCopy);
    }

    /**
     * updateLabel runs after init, so the label rewrite sees any value copied from entryToCopy.
     */
    protected static TemplatedEntry createChildGroup(NmxField uri, ResourceInfo rdf, int number, Label label, Template template, boolean hasView, ResourceOwner entryToCopy) {
        TemplatedEntry entry = new TemplatedEntry(uri, number, label, template);
        entry.init(rdf, hasView, entryToCopy);
        entry.updateLabel();
        return entry;
    }

    private TemplatedEntry(NmxField uri, int number, Label label, Template template) {
        super(uri, template.getBaseType(), template.getBaseTypeIndex(), label);
        m_template = template;
        m_number = number;
    }

    protected void initialize(ResourceInfo rdf) throws ValidationException {
        super.initialize(rdf);
    }

    /**
     * Parts must be built before values are copied, because setValues finds targets only through
     * the two maps and silently skips anything not yet there.
     */
    protected void init(ResourceInfo rdf, boolean hasView, ResourceOwner entryToCopy) {
        super.init(hasView);
        addPartsToEntry(rdf);
        setValues(entryToCopy);
    }

    public boolean isBasedOnTemplate() {
        return true;
    }

    public void initializeTemplate() {
        ConfigServiceFinder.get().getRdf();
    }

    public int getNumber() {
        return m_number;
    }

    public NmxField getViewUri() {
        return AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri());
    }

    protected void addResources() {
    }

    /**
     * Builds a fresh description of this entry and resolves the URI for parentType/type with both
     * indexes -1. A matching leaf gets the value; otherwise the call recurses into the group keyed
     * by parentType and the index read back from the resolved URI.
     */
    public void setValue(NmxField parentType, NmxField type, NmxField value) throws Exception {
        ResourceInfo rdf = new ResourceInfo();
        addRdf(rdf, null);
        NmxField uri = rdf.getResource(parentType,-1, type, -1);
        ConfigResource resource = (ConfigResource)getResource(uri);
        if (resource != null) {
            applyResourceValueIfValid(resource,value);
        } else {
            TemplatedEntry entry = getResourceGroup(parentType,rdf.getIndex(uri));
            entry.setValue(parentType, type, value);
        }
    }

    /**
     * Walks the parts listed under uri. A part with a value is a leaf: it is looked up by type and
     * index, set if valid, and the cache is dumped after each set. A part without a value is
     * treated as a group and recursed into with the part as the new uri. Null or empty part lists,
     * and parts with no matching entry, change nothing.
     */
    public void setValues(ResourceInfo values, NmxField uri) throws ValidationException {
        Collection parts = values.getPartsForResource(uri);
        if (parts != null && parts.size() > 0){
            Iterator it = parts.iterator();
            while(it.hasNext()) {
                NmxField part = (NmxField)it.next();
                NmxField value = values.getValue(part);
                NmxField type = values.getType(part);
                int index = values.getIndex(part);
                if (value != null) {
                    ConfigResource configResource = getConfigResource(type, index);
                    if(configResource != null) {
                        configResource.setValueIfValid(value);
                        dumpCache();
                    }
                }  else {
                    Resource resource = getResourceGroup(type, index);
                    if (resource != null) {
                        ((TemplatedEntry)resource).setValues(values,part);
                    }
                }
            }
        }
    }

    // "Default..." labels become "My...", "My..." labels are indexed with the entry number.
    private NmxField getNewLabel(NmxField value) {
        // The "Default" prefix is checked first, so "DefaultName" becomes "MyName". "MyName"
        // becomes an IndexedToken carrying the entry number, e.g. 3, and any other text is
        // returned unchanged.
        if(value.toString().startsWith("Default")) {
            return NmxFieldFactory.load(value.toString().replaceFirst("Default","My"));
        } else if (value.toString().startsWith("My")) {
            return new IndexedToken(value, getNumber(), 1);
        } else {
            return value;
        }
    }

    protected void addPartsToEntry(ResourceInfo rdf) {
        Collection templateParts = getTemplate().getPartsOfBase(rdf);
        // A base with no template parts leaves the entry empty, and no view mappings are recorded.
        if(templateParts == null) {
            return;
        }
        addPartsToEntry(rdf, this, templateParts);
    }

    /**
     * parent receives each new resource through addConfigurableResource/addResourceGroup, while
     * the lookup maps are always this entry's. A part counts as a group as soon as the template
     * lists one or more parts under it.
     */
    private void addPartsToEntry(ResourceInfo rdf, TemplatedEntry parent, Collection templateParts) {
        Iterator it = templateParts.iterator();
        while( it.hasNext()) {
            NmxField templatePart = (NmxField)it.next();
            Resource entryPart;
            Collection partsOfTemplatePart = getTemplate().getPartsOfResource(rdf, templatePart);
            if (partsOfTemplatePart != null && partsOfTemplatePart.size() >= 1 ) {
                entryPart = getOrAddResourceGroup(rdf, parent, templatePart);
            } else {
                entryPart = getOrAddConfigResource(rdf, parent, templatePart);
            }
            addViewMappingForPart(rdf, templatePart, entryPart.getUri());
        }
    }

    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        // Runs part creation again. Existing parts are found through the getOrAdd lookups and not
        // recreated, but their view mappings are recomputed and overwritten.
        addPartsToEntry(rdf);
        if( m_viewMappings != null) {
            Iterator it = m_viewMappings.keySet().iterator();
            while(it.hasNext()) {
                NmxField entryResource = (NmxField)it.next();
                AbstractTemplate.ViewMapping viewMapping = (AbstractTemplate.ViewMapping)m_viewMappings.get(entryResource);
                addViewMappingToGuru(entryResource, viewMapping);
            }
        }
        // Mappings are registered with the guru before the base class adds its view data.
        super.addViewRdf(rdf, viewGuru, defaultParentView);
    }

    private AbstractTemplate.ViewMapping addViewMappingForPart(ResourceInfo rdf, NmxField templateResource, NmxField entryResource) {
        if (m_viewMappings == null) {
            m_viewMappings = new HashMap();
        }
        AbstractTemplate.ViewMapping viewMapping = getTemplate().getViewMappingForResource(rdf, templateResource, getNumber());
        // put replaces any earlier mapping for the same entry resource, so the latest template
        // answer wins.
        m_viewMappings.put(entryResource, viewMapping);

        return viewMapping;
    }

    private void addViewMappingToGuru(NmxField part, AbstractTemplate.ViewMapping viewMapping) {
        if (viewMapping != null) {
            getViewGuru().addUriMapping(part, viewMapping.parent, viewMapping.order);
        } else {
            // Parts without a template mapping are still registered, with a null parent.
            getViewGuru().addUriMapping(part, null);
        }
    }

    private ViewGuru getViewGuru() {
        return getConfigService().getViewGuru();
    }

    private Resource getOrAddConfigResource(ResourceInfo rdf, TemplatedEntry parent, NmxField templatePart) {
        // Type and index come from the template part's description. Creation happens only on a
        // miss, so repeated calls return the same resource.
        ConfigResource resource = getConfigResource(rdf.getType(templatePart),  rdf.getIndex(templatePart));
        if (resource == null) {
            resource = getTemplate().createConfigResource(this, rdf, templatePart);
            m_configResources.put(getResourceKey(resource), resource);
            parent.addConfigurableResource(resource);
        }
        return resource;
    }

    private TemplatedEntry getOrAddResourceGroup(ResourceInfo rdf, TemplatedEntry parent, NmxField templatePart) {
        TemplatedEntry resource = getResourceGroup(rdf.getType( templatePart),  rdf.getIndex(templatePart));
        if (resource == null) {
            resource = getTemplate().createResourceGroup(this, rdf, templatePart, getNumber());
            parent.addResourceGroup(resource);
            m_resourceGroups.put(getResourceKey(resource), resource);
        }
        return resource;
    }

    /**
     * Delegates to the string form using the resource's own type and type index.
     */
    String getResourceKey(Resource resource) {
        NmxField type = resource.getType();
        int typeIndex = resource.getTypeIndex();
        return getResourceKey(type, typeIndex);
    }

    String getResourceKey(NmxField type, int typeIndex) {
        // Concatenates type string and index with no separator, e.g. type "port" and index 2 give
        // "port2", and index -1 gives "port-1".
        return new StringBuffer().append(type.getString()).append(typeIndex).toString();
    }

    private Template getTemplate() {
        return m_template;
    }

    public Collection getConfigResources() {
        return m_configResources.values();
    }

    public ConfigResource getConfigResource(NmxField type, int typeIndex) {
        return (ConfigResource)m_configResources.get(getResourceKey(type, typeIndex));
    }

    public Collection getResourceGroups() {
        return m_resourceGroups.values();
    }

    public TemplatedEntry getResourceGroup(NmxField type, int typeIndex) {
        return (TemplatedEntry)m_resourceGroups.get(getResourceKey(type,typeIndex));
    }

    public String toString() {
        return getUri().getString();
    }

    /**
     * Value key over parent and child type/index; equals compares all four fields.
     */
    class TypeHiearchyKey {
        private final NmxField m_type;
        private final int m_index;
        private final NmxField m_parentType;
        private final int m_parentIndex;
        /**
         * Cached hash. Zero means "not computed", so a hash that really is 0 is recomputed on
         * every call.
         */
        private int m_hash = 0;

        TypeHiearchyKey(NmxField parentType, int parentIndex, NmxField type, int typeIndex) {
            m_type = type;
            m_index = typeIndex;
            m_parentType = parentType;
            m_parentIndex =  parentIndex;
        }

        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof TypeHiearchyKey)) {
                TypeHiearchyKey that = (TypeHiearchyKey) obj;
                return that.m_index == m_index &&
                        that.m_parentIndex == m_parentIndex &&
                        that.m_type.equals(m_type) &&
                        that.m_parentType.equals(m_parentType);
            }
            return false;
        }

        public int hashCode() {
            int h = m_hash;
            if (h == 0) {
                h = m_type.hashCode();
                // A negative index is left out of the hash but still compared in equals; equal
                // keys have equal indexes, so hashes stay consistent.
                if (m_index > -1) {
                    h = 31 * h + m_index;
                }
                h = 31 * h + m_parentType.hashCode();
                if (m_parentIndex > -1) {
                    h = 31 * h + m_parentIndex;
                }
                m_hash = h;
            }
            return h;
        }
    }

    private void setValues(ResourceOwner entryToCopy)  {
        // Any failure while copying is logged as a warning and swallowed, so creation still
        // finishes with template defaults.
        try {
            if(entryToCopy != null) {
                ResourceInfo rdf = new ResourceInfo();
                // The copy source writes its description into a fresh ResourceInfo, passing this
                // entry's URI, and values are then read from under the source's URI.
                entryToCopy.addRdf(rdf, getUri());
                setValues(rdf, entryToCopy.getUri());
            }
        } catch (Exception e) {
            Log.warning(this, 101, "Could not set initial values for "+getUri(), e);
        }
    }

    private void updateLabel() {
        // Only a label that refers to a resource is rewritten. The referenced resource is cast to
        // ConfigResource and given the getNewLabel form of its current value.
        if(getLabel().isReference()) {
            try {
                Resource resource = getResource( getLabel().get());
                if(resource != null) {
                    ConfigResource label = (ConfigResource)resource;
                    label.setValueIfValid(getNewLabel(label.getValue()));
                }
            } catch (ValidationException e) {
                // A rejected label value is logged without the exception, and the old label is
                // kept.
                Log.warning(this, 102, "Could not update label for "+getUri() );
            }
        }
    }
}
