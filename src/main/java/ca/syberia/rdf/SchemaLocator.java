package ca.syberia.rdf;

/**
 * Implemented by a service locator that knows the configuration schema (the class hierarchy).
 */
public interface SchemaLocator
{
  NmxRdfModelReadOnly getSchema();
}
