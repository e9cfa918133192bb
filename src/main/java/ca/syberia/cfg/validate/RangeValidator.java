/*
 * Checks that a field holds a number inside an inclusive min to max range. The bounds are either
 * passed in or read from RDF through the xsd minimum and maximum of the validator resource.
 * getRange and getValue resolve the bounds and fill a missing side with plus or minus
 * Float.MAX_VALUE. They give null when neither bound exists or resolving one throws. In that case
 * the RDF constructor leaves both sides unbounded, while load returns null.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;

public class RangeValidator extends AbstractRdfDefinedValidator
{
	private NmxNumber m_min;
	private NmxNumber m_max;

	/**
	 * construct a new range validator for specified resource uri using the rdf
	 * provided to obtain the range
	 * @param rdf
	 * @param validatorResourceUri
	 */
	public RangeValidator( ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri)
	{
		this(rdf, validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_RANGE);
	}

	protected RangeValidator( ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri, NmxField type)
	{
		super(validatorResourceUri, type);
		NmxNumber[] range = getRange(getUri(), rdf);
		// Without a range (no bound, or one that cannot be resolved) neither side is bounded.
		m_min = range == null ? NmxNumber.get(-(double) Float.MAX_VALUE) : range[0];
		m_max = range == null ? NmxNumber.get((double) Float.MAX_VALUE) : range[1];
	}

	public RangeValidator( NmxField validatorResourceUri, int min, int max )
	{
		this(validatorResourceUri, NmxNumber.get(min), NmxNumber.get(max));
	}

	protected RangeValidator( NmxField validatorResourceUri, int min, int max, NmxField type )
	{
		this(validatorResourceUri, NmxNumber.get(min), NmxNumber.get(max), type);
	}

	public RangeValidator( NmxField validatorResourceUri, long min, long max )
	{
		this(validatorResourceUri, NmxNumber.get(min), NmxNumber.get(max));
	}

	protected RangeValidator( NmxField validatorResourceUri, long min, long max, NmxField type )
	{
		this(validatorResourceUri, NmxNumber.get(min), NmxNumber.get(max), type);
	}

	public RangeValidator( NmxField validatorResourceUri, NmxNumber min, NmxNumber max)
	{
		this(validatorResourceUri, min, max, ConfigSchema.TYPE_VALIDATOR_RANGE);
	}

	protected RangeValidator( NmxField validatorResourceUri, NmxNumber min, NmxNumber max, NmxField type)
	{
		super(validatorResourceUri, type);
		m_min = min;
		m_max = max;
	}

	/**
	 * Non-numeric fields are parsed from their string form, and text that is not a float gives
	 * false rather than an exception. Both ends are inclusive and compared as floats: with min 1
	 * and max 10, "7.5" and "10" pass and "10.5" fails.
	 */
	public boolean isValid( NmxField value ) throws ValidationException
	{
		float i;
		if(!value.isNumber())
		{
			try
			{
				i = Float.parseFloat( value.getString());
			} catch( NumberFormatException e )
			{
				return false;
			}
		} else
		{
			i = ((NmxNumber) value).floatValue();
		}

		return i >= getMin().floatValue() && i <= getMax().floatValue();
	}

	@Override
	public void addMetadata(ConfigurationRdfModel meta)
	{
		super.addMetadata(meta);

		meta.setMaxValue(getUri(), getMax());
		meta.setMinValue(getUri(), getMin());
	}

	public NmxNumber getMax() { return m_max; }
	public NmxNumber getMin() { return m_min; }

	@Override
	public String toString()
	{
		return getMin() + " - " + getMax();
	}

	/**
	 * construct the appropriate range validator for the uri using the rdf provided to determine
	 * the actual range
	 * @param uri resource whose range we want to validate
	 * @param triples
	 * @return the validator, or null if no range could be determined
	 */
	public static RangeValidator load( NmxField uri, RdfModelReadOnly triples )
	{
		NmxNumber [] range = getRange(uri, triples);

		if(range == null)
		{
			// getRange has already logged its own warning when neither bound exists, so that case
			// writes two log entries.
			Log.warning( "RangeValidator", 1, "Could not determine validation range for " + uri );
			return null;
		} else
		{
			return new RangeValidator( uri, range[0], range[1] );
		}
	}

	private static NmxNumber[] getRange(NmxField uri, RdfModelReadOnly triples)
	{
		NmxNumber[] range = new NmxNumber[2];
		try
		{

			NmxField min = triples.getObjectWithSubjectPredicate(uri, RdfSchema.XSD_MINIMUM);
			NmxField max = triples.getObjectWithSubjectPredicate(uri, RdfSchema.XSD_MAXIMUM);
			if(min != null)
			{
				range[0] = getValue(min, triples);
			} else
			{
				range[0] = NmxNumber.get(-(double) Float.MAX_VALUE);
			}
			if(max != null)
			{
				range[1] = getValue(max, triples);
			} else
			{
				range[1] = NmxNumber.get((double) Float.MAX_VALUE);
			}
			// One bound is enough to return a range: with only a maximum of 100 the result is
			// minus Float.MAX_VALUE to 100.
			if(max == null && min == null)
			{
				Log.warning("RangeValidator", 3, "Could not determine range for " + uri);
				return null;
			} else
			{
				return range;
			}
		} catch( Exception e )
		{
			// Any failure while reading or parsing a bound ends here and is reported as no range,
			// for example a literal that is not a number.
			Log.warning("RangeValidator", 2, "Could not determine range for " + uri);
			return null;
		}
	}

	private static NmxNumber getValue(NmxField resource, RdfModelReadOnly triples) throws Exception
	{
		// Numbers are used as they are. Literals are tried as a long first, so "10" becomes an
		// integer value and "2.5" falls through to a float. Any other resource is followed through
		// its rdf:value object, recursively.
		if(resource.isNumber())
		{
			return (NmxNumber)resource;
		} else if(resource.isLiteral())
		{
			try
			{
				return NmxNumber.get(Long.parseLong(resource.getString()));
			} catch( NumberFormatException e )
			{
				// not an integer, parse it as a float below
			}
			return NmxNumber.get(Float.parseFloat(resource.getString()));
		} else
		{
			// If there is no rdf:value object the lookup gives null, the recursive call fails on
			// it, and getRange's catch turns that into a null range.
			resource = triples.getObjectWithSubjectPredicate(resource, RdfSchema.RDF_VALUE);
			return getValue(resource, triples);
		}
	}
}
