package ca.syberia.cfg;

/**
 * Source of a configuration model, so owners can fetch it again when needed.
 */
public interface RdfGetter
{ ConfigurationRdfModelReadOnly getRdf(); }
