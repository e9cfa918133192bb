/*
 * Adds the values for a single item view: whether it can be changed, its valid values, widget
 * type, literal flag, maximum length and units.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.util.List;

public interface ViewItemCache extends ViewCache {
    /**
     * Widget type codes returned by getType; NullViewItemCache reports TYPE_UNKNOWN.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_TEXTBOX = 1;
    public final static int TYPE_CHECKBOX = 2;
    public final static int TYPE_LISTBOX = 3;
    public final static int TYPE_DATEBOX = 4;

    boolean isModifiable();

    List<NmxField[]> getValidValues(ConfigurationRdfModelReadOnly rdf);

    int getType();

    boolean isLiteral();

    String getMaxLength();

    NmxField getUnits();
}
