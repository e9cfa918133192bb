/*
 * Static factory that builds ConfigResource objects from a configuration model, reading every
 * property from a template resource while the new resource keeps the requested URI, so one RDF
 * definition can back a resource at another URI. loadConfigResource picks the resource class by
 * data type, then copies label, comment, units, validator, permissions, modifiable flag and
 * default value from the template. Absent values leave the resource's own defaults, except the
 * modifiable flag, which is always set.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.AbstractResource;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.ValidatorFactory;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.util.Collection;

public class ResourceFactory
{
    /**
     * Log source name for these static methods.
     */
    private static final String CLASSNAME = "ResourceFactory";


//************************************************************************

    private ResourceFactory() {}

//************************************************************************

    public static AbstractResource loadConfigResource(NmxField uri, ConfigurationRdfModelReadOnly rdf)
    {
	// The URI serves as its own template.
	return loadConfigResource(uri, rdf, uri);
    }


    public static ConfigResource loadConfigResource(NmxField uri, ConfigurationRdfModelReadOnly rdf, NmxField templateResource)
    {
	ConfigResource resource = loadResource(uri, rdf, templateResource);
	// This overload only copies the label.
	loadResource(resource, rdf, templateResource);
	setComment(rdf, resource, templateResource);
	setUnits(rdf, resource, templateResource);
	addValidator(rdf, resource, templateResource);
	addPermissions(rdf, resource, templateResource);
	// Applied unconditionally, unlike the optional setters around it.
	setModifiable(rdf, resource, templateResource);
	// The template's value becomes the resource's default value.
	setValue(rdf, resource, templateResource);
	return resource;
    }

//**********************************************************************************

    private static void loadResource(AbstractResource resource,
				     ConfigurationRdfModelReadOnly rdf,
				     NmxField templateResource)
    {
	setLabel(rdf, resource, templateResource);
    }


    /**
     * Create a new resource for the given RDF resource.
     *
     * @param uri  RDF resource for configurable parameter.
     * @param rdf  RDF config file.
     * @param templateResourceUri  RDF resource whose definition is used for the new resource.
     * @return New resource with configurable parameter.
     */
    private static ConfigResource loadResource(NmxField uri,
					       ConfigurationRdfModelReadOnly rdf, NmxField templateResourceUri)
    {
	// Look up data type, type and type index of the template resource

	NmxField dataType = rdf.getDataType(templateResourceUri);
	NmxField type = rdf.getType(templateResourceUri);
	int typeIndex = rdf.getIndex(templateResourceUri);

	// A boolean data type yields a BooleanResource at once, skipping the literal check and the
	// index set below.
	if ((dataType != null) && dataType.equals(NmxSchema.DATATYPE_BOOLEAN)) {
	    return new BooleanResource(uri, type);
	}

	Triple singleTriple = rdf.getSingleTriple(templateResourceUri, PredefinedTokens.RDF_VALUE);
	// Treated as literal when there is no single value triple or it holds a literal; only a single
	// non-literal value makes it false.
	boolean isLiteral = singleTriple == null || singleTriple.isLiteral();

	ConfigResource resource = new ConfigResource(uri, type, isLiteral, null, dataType);
	resource.setIndex(typeIndex);
	return resource;
    }


    private static void setLabel(ConfigurationRdfModelReadOnly rdf, AbstractResource resource, NmxField templateResource)
    {
	NmxField label = rdf.getLabelField(templateResource);
	// A template without a label leaves the resource's label unchanged.
	if (label != null) resource.setLabel(label);
    }


    private static void setComment(ConfigurationRdfModelReadOnly rdf, AbstractResource resource, NmxField templateResource)
    {
	NmxField comment = rdf.getCommentField(templateResource);
	if (comment != null) resource.setComment(comment);
    }


    private static void setUnits(ConfigurationRdfModelReadOnly rdf, ConfigResource resource, NmxField templateResource)
    {
	NmxField units = rdf.getUnits(templateResource);
	if (units != null) resource.setUnits(units);
    }


    private static void setModifiable(ConfigurationRdfModelReadOnly rdf, ConfigResource resource, NmxField templateResource)
    { resource.setModifiable(rdf.isModifiable(templateResource)); }


    private static void setValue(ConfigurationRdfModelReadOnly rdf, ConfigResource resource, NmxField templateResource)
    {
	NmxField value = rdf.getValue(templateResource);
	if (value != null) resource.setDefaultValue(value);
    }


    private static void addValidator(ConfigurationRdfModelReadOnly rdf, ConfigResource resource, NmxField templateResource)
    {
	// With several validators the resource gets none and a warning is logged; otherwise only a
	// validator that ValidatorFactory returns as non-null is attached.
	try {
	    NmxField validatorUri = rdf.getValidator(templateResource);
	    AbstractRdfDefinedValidator validator = ValidatorFactory.load(rdf, validatorUri);
	    if (validator != null) resource.setValidator(validator);
	}
	catch (MultipleValuesException ex) {
	    // ignore validator if multiple validators per resource
	    Log.warning(CLASSNAME, 1, "Multiple validators found for " + resource.getUri());
	}
    }


    private static void addPermissions(ConfigurationRdfModelReadOnly rdf, ConfigResource resource, NmxField templateResource)
    {
	Collection<NmxField> permissions = rdf.getPermissions(templateResource);
	// A null permission collection adds nothing, and URIs for which Permission.getInstance gives
	// null are skipped.
	if (permissions != null) {
	    for (NmxField permissionUri : permissions) {
		Permission permission = Permission.getInstance(permissionUri);
		if (permission != null) resource.addAuthorizedPermission(permission);
	    }
	}
    }
}
