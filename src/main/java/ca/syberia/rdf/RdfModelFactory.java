/*
 * Builds every model as a LightWeightTriplesBundle. For a source of triples, it chooses how to
 * fill the bundle by the source's kind.
 */
package ca.syberia.rdf;

import java.util.Collection;

/**
 * Creates models. Models loaded from triples are independent mutable copies.
 */
public final class RdfModelFactory
{
  /**
   * Holds only static methods, so it cannot be instantiated.
   */
  private RdfModelFactory() {}


  public static RdfModel load(int initialCapacity)
  {
    return new LightWeightTriplesBundle(initialCapacity);
  }


  public static RdfModel load(Iterable<Triple> triples)
  {
    return loadNmxRdfModel(triples);
  }


  public static NmxRdfModel loadNmxRdfModel(int initialCapacity)
  {
    return new LightWeightTriplesBundle(initialCapacity);
  }


  @SuppressWarnings("unchecked")
  public static NmxRdfModel loadNmxRdfModel(Iterable<Triple> triples)
  {
    // A Collection goes through the copying constructor. Another model sizes the bundle from its
    // size() and is added through addTriples. Any other iterable starts at capacity 16.
    if (triples instanceof Collection)
      return new LightWeightTriplesBundle((Collection<Triple>) triples);
    LightWeightTriplesBundle result = new LightWeightTriplesBundle(
      triples instanceof RdfModelReadOnly ? ((RdfModelReadOnly) triples).size() : 16);
    result.addTriples(triples);
    return result;
  }


  public static NmxRdfModelReadOnly loadNmxRdfModelReadOnly(Collection<Triple> triples)
  {
    // The result is a mutable bundle, returned under the read-only type.
    return new LightWeightTriplesBundle(triples);
  }
}
