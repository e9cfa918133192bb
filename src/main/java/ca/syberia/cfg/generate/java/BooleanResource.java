/*
 * A configuration resource for boolean values. Every constructor passes the boolean schema
 * datatype and true to ConfigResource, attaches a BooleanValidator and sets a default.
 * Constructors without a default use NmxBoolean.FALSE, and those without a label pass null.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.validate.BooleanValidator;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.schema.Label;

public class BooleanResource extends ConfigResource {
    public BooleanResource(NmxField resourceUri, NmxField type) {
        this(resourceUri, type, null, NmxBoolean.FALSE);
    }

    public BooleanResource(NmxField resourceUri, NmxField type, NmxBoolean defaultValue) {
        this(resourceUri, type, null, defaultValue);
    }

    public BooleanResource(NmxField resourceUri, NmxField type, Label label) {
        this(resourceUri, type, label, NmxBoolean.FALSE);
    }

    public BooleanResource(NmxField resourceUri, NmxField type, Label label, NmxBoolean defaultValue) {
        super(resourceUri, type, true, label, NmxSchema.DATATYPE_BOOLEAN);
        setValidator(new BooleanValidator());
        setDefaultValue(defaultValue);
    }
}
