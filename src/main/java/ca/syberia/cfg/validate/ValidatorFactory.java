/*
 * Builds a concrete validator from a configuration RDF model by resolving the resource's type and
 * dispatching to the matching class. load calls getValidatorType first. That method uses the
 * declared type when there is one, and otherwise compares rdf:type values in pairs by subclass
 * relation. A missing or unrecognized type is logged and yields null. Some validators read their
 * settings from the model; others get only the URI or nothing at all.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;
import ca.syberia.util.Log;

import java.util.Iterator;

/**
 * Static-only factory; the private constructor prevents instances.
 */
public class ValidatorFactory
{
    private ValidatorFactory()
    {
    }
    
    /**
     * Creates the validator described in the RDF for the given resource, or
     * null if its type is missing or unknown.
     */
    public static AbstractRdfDefinedValidator load( ConfigurationRdfModelReadOnly rdf, NmxField validatorUri )
    {
        // A null URI returns null before the model is consulted.
        if( validatorUri == null )
        {
            return null;
        }
        final NmxField validatorType = getValidatorType( rdf, validatorUri );
        if( validatorType == null )
        {
            Log.warning( ValidatorFactory.class, 1, "No validator type for " + validatorUri );
            return null;
        }
        // Types are compared with equals along a fixed chain, and the first match wins.
        if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_VALIDVALUES ) )
        {
            final ValidValuesList result = new ValidValuesList( rdf, validatorUri );
            // A values list that ends up empty is treated as no validator and yields null, without
            // a log entry.
            if( result.getValidValues().isEmpty() )
            {
                return null;
            }
            return result;
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_BOOLEAN ) )
        {
            // The boolean validator takes neither the URI nor the model.
            return new BooleanValidator();
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_IPADDRESS ) )
        {
            return new IpAddressValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_INTERFACE_IPADDRESS ) )
        {
            return new InterfaceIpAddressValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_DEST_IPADDRESS ) )
        {
            return new DestinationIpAddressValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_MULTICAST_IPADDRESS ) )
        {
            return new MulticastIpAddressValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_IPADDRESS_MASK ) )
        {
            return new IpMaskValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_RANGE_INTEGER ) )
        {
            // Range, string and date validators are configured from the model, while the network
            // validators receive only the URI.
            return new IntegerRangeValidator( rdf, validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_RANGE ) )
        {
            return new RangeValidator( rdf, validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_STRING ) )
        {
            // The URL validator's expression is not in the model; its fixed URI names it.
            if( validatorUri.equals( ConfigSchema.VALIDATOR_URL ) )
            {
                return new UrlValidator();
            }
            return new StringValidator( rdf, validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_DATE ) )
        {
            return new DateValidator( rdf, validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_DIRECTORY ) )
        {
            // Directory and file-exists validators come from static creators, and the file one
            // gets no URI.
            return DirectoryValidator.createValidator( validatorUri );
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_FILE_EXISTS ) )
        {
            return FileExistsValidator.createValidator();
        }
        else if( validatorType.equals( ConfigSchema.TYPE_VALIDATOR_RESOLVABLE_HOSTNAME ) )
        {
            return new ResolvableHostNameValidator( validatorUri );
        }
        else
        {
            // An unrecognized type is logged with the URI and returns null rather than throwing.
            Log.warning( ValidatorFactory.class, 2, "Unknown validator type for <"
                    + validatorUri +
                    ">: " + validatorType );
            return null;
        }
    }

    /**
     * Returns the validator's type; if there is no single type, picks the more
     * specific of a pair of rdf:type values.
     */
    private static NmxField getValidatorType( ConfigurationRdfModelReadOnly rdf, NmxField validatorUri )
    {
        // A type from getType is used directly; the rdf:type scan runs only when it returns null.
        NmxField validatorType = rdf.getType( validatorUri );
        if( validatorType == null )
        {
            Iterator<NmxField> it = rdf.getObjectsWithSubjectPredicate( validatorUri,
                    RdfSchema.RDF_TYPE ).iterator();
            // Types are read two at a time in iteration order, the subclass of each pair is taken,
            // and the loop stops at the first decision. For example, [Range, IntegerRange], with
            // IntegerRange a subclass of Range, gives IntegerRange. Unrelated pairs are skipped
            // and an unpaired last type is never chosen, so the result is null when no pair
            // resolves.
            while( validatorType == null && it.hasNext() )
            {
                NmxField type1 = it.next();
                NmxField type2 = it.hasNext() ? it.next() : null;
                if( type2 != null && rdf.isSubClassOf( type1, type2 ) )
                {
                    validatorType = type1;
                }
                else if( type2 != null && rdf.isSubClassOf( type2, type1 ) )
                {
                    validatorType = type2;
                }
            }
        }
        return validatorType;
    }

}
