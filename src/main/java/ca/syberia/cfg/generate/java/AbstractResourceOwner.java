/*
 * Base for resources that hold child resources, reusing AbstractResource's URI resolution. It
 * fixes the answers: it has children, is an owner, is not template based, and has type index -1,
 * so addMetadata never writes an index. addAdditionalResources defaults to doing nothing.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigServiceLocator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.GlobalServiceLocator;

public abstract class AbstractResourceOwner extends AbstractResource implements ResourceOwner {
    public AbstractResourceOwner(NmxField uri) {
        this(uri, null);
    }

    public AbstractResourceOwner(InstrumentId id, NmxField uri) {
        this(id, uri, null);
    }

    public AbstractResourceOwner(NmxField relativeUri, Label label) {
        super(relativeUri, label);
    }

    public AbstractResourceOwner(InstrumentId id, NmxField relativeUri, Label label) {
        super(id, relativeUri, label);
    }

    protected ConfigServiceLocator getConfigServiceLocator() {
        // The cast throws ClassCastException if the global locator is not a ConfigServiceLocator.
        return (ConfigServiceLocator) GlobalServiceLocator.getServiceLocator();
    }

    @Override
    public void addAdditionalResources() {
        // do nothing most times.
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public int getTypeIndex() {
        return -1;
    }

    @Override
    public boolean isOwner() {
        return true;
    }

    @Override
    public boolean isBasedOnTemplate() {
        return false;
    }
}
