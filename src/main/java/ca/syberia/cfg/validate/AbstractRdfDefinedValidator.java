/*
 * Base class for validators that are themselves RDF configuration resources. Both constructors
 * hand the URI and the validator type to ConfigResource and then force the resource to
 * non-modifiable. Subclasses supply isValid and toString. Validators refuse values and produce no
 * view RDF.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public abstract class AbstractRdfDefinedValidator
    extends ConfigResource
    implements Validator {

    public AbstractRdfDefinedValidator(
        InstrumentId id, NmxField validatorResourceUri, NmxField type) {

        super(id, validatorResourceUri, type, true);
        // validators are never modifiable
        setModifiable(false);
    }

    public AbstractRdfDefinedValidator(NmxField validatorResourceUri, NmxField type) {
        super(validatorResourceUri, type, true);
        // validators are never modifiable
        setModifiable(false);
    }


    @Override
    public abstract boolean isValid(NmxField value) throws ValidationException;

    /**
     * Always throws, whatever the value, so no value can ever be stored on a validator resource.
     */
    public void setValue(String value) throws Exception {
        throw new Exception("Validator Resources do not accept values: " + value);
    }

    /**
     * This is not a literal so this returns false.
     */
    @Override
    public boolean isLiteral() {
        return false;
    }


    public void addViewRdf(
        ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView, int defaultOrder) {

        // views are not made for validator
    }

    @Override
    public abstract String toString();
}
