/*
 * Contract for the view layout of a configuration. It exposes the entry point and its label, view
 * composites looked up by type and index or by URI, defined views and their labels, and instrument
 * id. It places resources by mapping URIs and types to parent views, and it sets and queries the
 * ordering of items inside a view composite.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;

public interface ViewGuru
{

    public abstract boolean isViewEnabled();

    public abstract void init();

    public abstract NmxField getEntryPoint();

    public abstract NmxField getEntryPointLabel();

    public abstract NmxField getViewComposite(NmxField type, int typeIndex);

    public abstract NmxField getViewComposite(NmxField uri);

    public abstract int getFirstUndefinedOrder(NmxField viewComposite);

    public abstract boolean isOrderDefined(NmxField viewComposite, int order);

    public abstract Collection<NmxField> getDefinedViewComposites();

    public abstract Collection<NmxField> getViews();

    public abstract NmxField getLabel(NmxField view);

    /**
     * Chooses a parent view from the type with its index, the resource URI and the view URI, and
     * takes defaultViewComposite as the fallback.
     */
    public abstract NmxField determineParentView(NmxField type, int typeIndex, NmxField resourceUri, NmxField viewUri, NmxField defaultViewComposite);

    public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField parentView, NmxField resourceUri, NmxField viewUri, int defaultOrder);

    /**
     * Same as the overload above, but also takes the resource's type into account; defaultOrder is
     * the fallback order.
     */
    public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField parentView, NmxField resourceUri, NmxField resourceType, NmxField viewUri, int defaultOrder);

    public abstract void addUriMapping(NmxField uri, NmxField view);

    /**
     * Like the two-argument addUriMapping, but also sets the order within the view.
     */
    public abstract void addUriMapping(NmxField uri, NmxField view, int order);

    public abstract void addTypeMapping(NmxField type, int typeIndex, NmxField viewParent);

    public abstract void setOrder(NmxField resourceOrViewUri, NmxField viewParent, int order);

    public abstract void addTypeOrderMapping(NmxField type, int order);

    public abstract InstrumentId getInstrumentId();

    public abstract NmxField getViewUri(NmxField view);

}
