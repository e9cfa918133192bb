/*
 * Describes one configurable value and writes it into a ConfigurationRdfModel. The description
 * covers its type, data type, units, validator, default value, whether it can be changed, and the
 * permissions it needs. Every constructor ends in one of two base forms that set the final fields.
 * Optional parts are applied afterwards through setters: setValidator and setDefaultValue also
 * register or check the value with the instrument's config service. addRdf links the value to its
 * parent, then writes metadata, then writes the default as data. addViewRdf places a view item,
 * and the validator's view, under the parent view that ViewGuru picks.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationException;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.util.HashSet;
import java.util.Set;

/** @hidden
* Represents one field in a Java instance.
* 
*/
public class ConfigResource extends AbstractResource implements ValueResource
{
	private NmxField m_viewUri;
	/**
	 * Mirrors the validator registered with the config service in setValidator; while non-null it
	 * adds validator metadata and view entries.
	 */
	private AbstractRdfDefinedValidator m_validator = null; // can validate this field
	private boolean m_isModifiable = true;
	private NmxField m_units = null;
	private Set<Permission> m_authorizedPermissions;
	/**
	 * Stays the blank token unless setDefaultValue is called, and is what addData writes.
	 */
	private NmxField m_defaultValue = TokenConstants.BLANK_TOKEN;
	private final NmxField m_type;
	/**
	 * Stays -1 until setIndex is called; it is handed to ViewGuru.determineParentView.
	 */
	private int m_typeIndex = -1;
	private final NmxField m_dataType;
	/**
	 * Decides both setValueAlwaysLiteral in metadata and the literal flag passed to setValue in
	 * addData.
	 */
	private final boolean m_valueLiteral;
	
	//
	// basic stuff
	//
	
	public ConfigResource( NmxField resourceUri
						 , NmxField type
						 , NmxField label
						 , NmxField comment
						 , NmxField units 
						 , AbstractRdfDefinedValidator validator
						 , NmxField defaultValue 
						 , boolean valueLiteral )
	{
		// Goes through the default-value constructor, which skips a null default, so this form
		// never gets a data type. Comment, units and validator are applied only after the final
		// fields are set.
		this( resourceUri, type, defaultValue,valueLiteral, new Label( label ) );
		setComment( comment );
		setUnits( units );
		setValidator( validator );
	}
	
	public ConfigResource( NmxField resourceUri
				 		 , NmxField type
				 		 , AbstractRdfDefinedValidator validator
				 		 , boolean valueLiteral )
	{
		this( resourceUri, type, validator, valueLiteral, null );
	}
	
	
	public ConfigResource( NmxField resourceUri
				 		 , NmxField type
				 		 , AbstractRdfDefinedValidator validator
				 		 , boolean valueLiteral 
				 		 , Label label )
	{
		this( resourceUri, type, validator, valueLiteral, label, null );
	}
	
	public ConfigResource( NmxField resourceUri
						 , NmxField type
						 , AbstractRdfDefinedValidator validator
						 , boolean valueLiteral 
						 , Label label
						 , NmxField dataType )
	{
		// The validator is set after the base constructor so getUri is available when it is
		// registered with the service.
		this( resourceUri, type, valueLiteral, label, dataType );
		setValidator( validator );
	}

	public ConfigResource( InstrumentId id
			 		 , NmxField resourceUri
			 		 , NmxField type
			 		 , boolean valueLiteral )
	{
		this( id, resourceUri, type, valueLiteral, null );
	}

	public ConfigResource( NmxField resourceUri
	 		 			 , NmxField type
	 		 			 , boolean valueLiteral )
	{
		this( resourceUri, type, valueLiteral, null );
	}
	
	public ConfigResource( InstrumentId id
			 			 , NmxField resourceUri
			 			 , NmxField type
			 			 , boolean valueLiteral 
			 			 , Label label )
	{
		this( id, resourceUri, type, valueLiteral, label, null );
	}
	
	public ConfigResource( NmxField resourceUri
			 			 , NmxField type
			 			 , boolean valueLiteral 
			 			 , Label label )
	{
			this( resourceUri, type, valueLiteral, label, null );
	}
	
	public ConfigResource( InstrumentId id
						 , NmxField resourceUri
						 , NmxField type
						 , boolean valueLiteral 
						 , Label label
						 , NmxField dataType )
	{
		super( id, resourceUri, label );
		
		m_valueLiteral      = valueLiteral; 
		m_type              = type;
		m_dataType = dataType;
	}
	
	public ConfigResource( NmxField resourceUri
						 , NmxField type
						 , boolean valueLiteral 
						 , Label label
						 , NmxField dataType )
	{
		super( resourceUri, label );
		
		m_valueLiteral      = valueLiteral; 
		m_type              = type;
		m_dataType = dataType;
	}
	
	
	//consume null
	public ConfigResource( NmxField resourceUri
						 , NmxField type
						 , NmxField defaultValue
						 , boolean valueLiteral 
						 , Label label )
	{
		this( resourceUri, type, valueLiteral, label );

		// A null default keeps BLANK_TOKEN and skips the service check completely.
		if( defaultValue != null )
		{
			setDefaultValue( defaultValue );
		}
	}

	
	public final void setDefaultValue( NmxField defaultValue )
	{
		try 
		{
			// Stored before any service call, so a value that fails validation is still kept; the
			// failure is only logged.
			m_defaultValue = defaultValue;
			final InstrumentConfigService service = getConfigService();
			// If the service is ready and already holds a value for this URI, the default replaces
			// it through setValue, which validates. Otherwise the default is only validated.
			if( service.isReady() && service.getValue( getUri() ) != null )
			{
				service.setValue( getUri(), defaultValue );  //validation checked
			}
			else
			{
				service.validate( getUri(), defaultValue );  //just check validation
			}
		} 
		catch( ConfigurationException ce )
		{
			Log.error( this, 
					2, 
					"Default value for " + getLabelString() + " is not valid: " + defaultValue , 
					ce );
		}
	}
	
	/**
	 * Returns null for a null input, and the id itself for the shared BLANK_TOKEN instance
	 * (compared by reference). Any other value gets the relative URI added as a suffix to the id.
	 */
	public static NmxField convertToDeviceSpecific( InstrumentId id, NmxField relativeUri )
	{
		if( relativeUri == null )
		{
			return null;
		}
		if( relativeUri == TokenConstants.BLANK_TOKEN )
		{
			return id;
		}
		return NmxFieldFactory.addSuffixToUri( id, relativeUri );
	}
	
	//
	//  accessors and modifiers
	//

	public boolean isValueLiteral()
	{
		return m_valueLiteral;
	}

	public boolean isModifiable()
	{
		return m_isModifiable;
	}

	public void setModifiable( boolean changeable )
	{
		m_isModifiable = changeable;
	}
	
	public boolean hasUnits()
	{
		// Null and empty units both count as none, so addMetadata writes no units triple for them.
		return m_units != null && m_units.length() > 0;
	}
	
	public void setUnits( NmxField units )
	{
		m_units = units;
	}
	
	public NmxField getUnits()
	{
		return m_units;
	}
	
	public boolean isLiteral()
	{
		return true;
	}
	
	@Override
	public NmxField getType()
	{
		return m_type;
	}
	
	public void setIndex( int typeIndex )
	{
		m_typeIndex = typeIndex;
	}
	
	@Override
	public int getTypeIndex()
	{
		return m_typeIndex;
	}
	
	//
	//  Data type
	//
	
	public boolean hasDataType()
	{
		return getDataType() != null;
	}
	
	
	public final NmxField getDataType()
	{
		return m_dataType;
	}
	
	//
	//   validator
	//
	
	public void setValidator( AbstractRdfDefinedValidator validator )
	{
		// Registers the validator with the service for this instrument and URI before keeping a
		// local reference.
		ConfigServiceFinder.get( getInstrumentId() ).setValidator( getUri(), validator );
		m_validator = validator;
	}
	
	public AbstractRdfDefinedValidator getValidator()
	{
		return m_validator;
	}
	
	public boolean hasValidator()
	{
		return m_validator != null;
	}
	
	
	//
	// metadata and data
	//
	
	public RdfModelReadOnly getMetadata()
	{
		// Builds a separate model that holds only this resource's metadata, including its
		// validator's metadata.
		final ConfigurationRdfModel result = new ResourceInfo( 20 );
		addMetadata( result );
		return result;
	}
	
	@Override
	public void addMetadata( final ConfigurationRdfModel meta )
	{
		super.addMetadata( meta );
		
		// Written every time, as true or false, unlike units, data type and validator, which are
		// written only when present.
		meta.setModifiable( getUri(), NmxBoolean.get( isModifiable() ) );
		
		if( hasUnits() )
		{
			meta.setUnits( getUri(), getUnits() );
		}
		
		if( hasDataType() )
		{
			meta.setDataType( getUri(), getDataType() );
		}
		
		if( hasValidator() )
		{
			meta.setValidator( getUri(), getValidator().getUri() );
			// The validator writes its own metadata into the same model, after the link from this
			// field to the validator.
			getValidator().addMetadata( meta );
		}
		
		if( isValueLiteral() )
		{
			meta.setValueAlwaysLiteral( getUri(), true );
		}
		
		// can have multiple permissions
		if( m_authorizedPermissions != null )
		{
			// Writes one authorized-permission triple per permission; the set has already dropped
			// duplicates.
			for( final Permission permission: m_authorizedPermissions )
			{
				meta.addTriple( 
					TripleFactory.prefixed( 
						getInstrumentId(), 
						getUri(), 
						ConfigSchema.TERMS_AUTHORIZEDPERMISSION, 
						permission.getUri(), 
						false ) );
			}
		}
		
	}
	
	public void addData( final ConfigurationRdfModel data )
	{
		// Writes the current default, which is the blank token if none was set.
		data.setValue( getUri(), m_defaultValue, isValueLiteral() );
	}
	
	
	@Override
	public void addRdf( final ConfigurationRdfModel rdf, final  NmxField parentResourceUri  )
	{
		if( parentResourceUri != null )
		{
			// A null parent, as for a root, means no part link is added.
			rdf.addPart( parentResourceUri, getUri() );
		}
		addMetadata( rdf );
		addData(rdf);
	}
	
	//
	// views
	//
	
	@Override
	public void addViewRdf( 
		final ConfigurationRdfModel rdf, 
		final ViewGuru viewGuru,
		final NmxField defaultParentView )
	{
		// If ViewGuru gives no parent view, no view RDF is written for this field or for its
		// validator.
		final NmxField parentView = viewGuru.determineParentView( getType(), getTypeIndex(), getUri(), getViewUri(), defaultParentView );
		
		if( parentView != null )
		{
			final NmxField viewItemUri = getViewUri();
			rdf.setViewItem( viewItemUri );
			// Stops the view item from being added to the same parent twice; an order is computed
			// only when the item is added, with 0 as the starting value.
			if( !rdf.getParts( parentView ).contains( viewItemUri ) ) // may already have
			{
				final int order = viewGuru.determineOrder( rdf, parentView, getUri(), getType(), viewItemUri, 0 );
				rdf.addViewToComposite( parentView, viewItemUri, getUri(), order );
			}
			
			final AbstractRdfDefinedValidator validator = getValidator();
			if( validator != null )
			{
				final NmxField validatorView = validator.getViewUri();
				if( validatorView != null )
				{
					// Links this field's view item to the validator's view. The validator then
					// places its own view RDF under the same parent.
					rdf.setValidatorView( viewItemUri, validatorView );
				}
				validator.addViewRdf( rdf, viewGuru, parentView, 0 );
			}
		}
		
	}


	@Override
	public boolean hasChildren()
	{
		// A leaf: a config value has no sub-resources.
		return false;
	}
	
	
	public void addAuthorizedPermission( final Permission permission )
	{
		if( m_authorizedPermissions == null )
		{
			// Created on the first call, so fields with no permissions keep null and addMetadata
			// skips the loop.
			m_authorizedPermissions = new HashSet<Permission>( 2 );
		}
		m_authorizedPermissions.add( permission );
	}
	
	//
	// Object
	//
	
	@Override
	public String toString()
	{
		return getUri().toString();
	}

	@Override
	public boolean isOwner()
	{
		return false;
	}

	@Override
	public boolean isBasedOnTemplate()
	{
		return false;
	}
	
	
	
	@Override
	public NmxField getViewUri()
	{
		if( m_viewUri == null )
		{
			// Worked out once from the instrument id and URI, then cached for later calls.
			m_viewUri = AbstractViewGuru.getViewUriForFullyQualified( getInstrumentId(), getUri() );
		}
		return m_viewUri;
	}
	
}
