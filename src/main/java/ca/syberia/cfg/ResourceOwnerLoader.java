/*
 * Creates a ResourceOwner from the field that names its class.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.field.NmxField;

public interface ResourceOwnerLoader
{
    public ResourceOwner create(NmxField resourceOwnerClass);
}
