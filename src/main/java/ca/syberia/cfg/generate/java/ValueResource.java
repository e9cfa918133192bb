/*
 * Marker type with no members beyond Resource; ResourceOwnerLocal stores and registers instances
 * of it through addConfigurableResource.
 */
package ca.syberia.cfg.generate.java;

public interface ValueResource extends Resource
{
}
