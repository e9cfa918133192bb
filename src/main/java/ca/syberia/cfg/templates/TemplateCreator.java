/*
 * Abstract base for the Java-built owner of a template's templated resources; it forwards URI,
 * type, type index and label to ResourceOwnerLocal.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * The templated resources of a template.
 */
public abstract class TemplateCreator<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F>
{

    public TemplateCreator(NmxField uri, NmxField type, int typeIndex,
        Label label)
    {
        super(uri, type, typeIndex, label);
    }

}
