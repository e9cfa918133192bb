/*
 * Supplies the root ResourceOwner and the name that root is known by.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.field.NmxField;

public interface ResourceOwnerFactory
{
    public ResourceOwner createRootOwner();

    public NmxField getRootName();
}
