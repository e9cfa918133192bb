/*
 * Reports the full set of resources known to the configuration.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Collection;

public interface ResourceRegistry
{
    public Collection<NmxField> getAllResources();
}
