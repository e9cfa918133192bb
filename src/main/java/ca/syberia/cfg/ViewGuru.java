package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Maps resources to views by URI or by type, and places views at numbered positions within view
 * composites.
 */
public interface ViewGuru
{

    public abstract boolean isViewEnabled();

    public abstract void init();

    public abstract NmxField getEntryPoint();

    public abstract NmxField getEntryPointLabel();

    public abstract NmxField getViewComposite(NmxField uri, int order);

    public abstract NmxField getViewComposite(NmxField uri);

    public abstract int getFirstUndefinedOrder(NmxField viewComposite);

    public abstract boolean isOrderDefined(NmxField viewComposite, int order);

    public abstract Collection<NmxField> getDefinedViewComposites();

    public abstract Collection<NmxField> getViews();

    public abstract NmxField getLabel(NmxField view);

    public abstract NmxField determineParentView(NmxField view, int order, NmxField parentUri, NmxField uri, NmxField type);

    public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField view, NmxField orderUri, NmxField uri, int defaultOrder);

    public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField view, NmxField orderUri, NmxField uri, NmxField type, int defaultOrder);

    public abstract void addUriMapping(NmxField uri, NmxField view);

    public abstract void addUriMapping(NmxField uri, NmxField view, int order);

    public abstract void addTypeMapping(NmxField type, int order, NmxField view);

    public abstract void setOrder(NmxField viewComposite, NmxField view, int order);

    public abstract void addTypeOrderMapping(NmxField type, int order);

    public abstract InstrumentId getInstrumentId();

    public abstract NmxField getViewUri(NmxField view);

}
