/*
 * Defines the values cached for any view. The label getters take the rdf model because
 * implementations may compute labels on demand.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.util.Collection;

public interface ViewCache {

	String getLabel(ConfigurationRdfModelReadOnly rdf);

	String getLabelWithoutUnits(ConfigurationRdfModelReadOnly rdf);

	String getComment();

	NmxField getResourceModel();

	Collection<NmxField> getPermissions();

}
