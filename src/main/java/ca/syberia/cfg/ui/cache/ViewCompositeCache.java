/*
 * Adds composite-view values: table and template-owner flags, child composites and items, title,
 * instrument, template, template-owner model and parent. Getters taking the rdf model may compute
 * their result on each call.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.List;

public interface ViewCompositeCache extends ViewCache {

	boolean isViewTable();

	boolean isViewTemplateOwner();

	NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf);

	List<NmxField> getViewComposites();

	List<NmxField> getViewItems();

	InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf);

	String getTitle(ConfigurationRdfModelReadOnly rdf);

	NmxField getModelForTemplateOwner();

	NmxField getParentOfView(ConfigurationRdfModelReadOnly rdf);
}
