package ca.syberia.cfg.generate.java;

import ca.syberia.field.NmxField;

import java.util.Collection;

public interface ResourceOwner extends Resource
{
	/**
	 * URIs of the resources held by this owner.
	 */
	abstract public Collection<NmxField> getResources();
	
	/** allows a ResourceDefinedDataObject to have additional resources before it is added to ConfigurationModel 
	 */
	abstract public void addAdditionalResources();
}
