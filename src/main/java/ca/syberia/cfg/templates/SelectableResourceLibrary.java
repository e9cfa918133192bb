package ca.syberia.cfg.templates;

/**
 * A {@link ResourceLibrary} whose entries can be selected.
 */
public interface SelectableResourceLibrary
    extends ResourceLibrary
{

}
