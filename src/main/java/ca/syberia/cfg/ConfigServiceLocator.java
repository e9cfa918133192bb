/*
 * Combines instrument-id and schema lookup with access to the global configuration service.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentIdLocator;
import ca.syberia.rdf.SchemaLocator;

public abstract interface ConfigServiceLocator extends InstrumentIdLocator, SchemaLocator {
    public abstract GlobalConfigService getGlobalConfigService();
}
