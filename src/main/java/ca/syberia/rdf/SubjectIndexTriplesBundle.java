package ca.syberia.rdf;

import java.util.Collection;

/**
 * A model indexed by subject, built from a copy of the given triples (later changes to the source
 * do not reach it).
 */
public class SubjectIndexTriplesBundle extends LightWeightTriplesBundle
{
  public SubjectIndexTriplesBundle(Collection<Triple> triples)
  {
    super(triples);
  }


  @Override
  public SubjectIndexTriplesBundle copy()
  {
    return new SubjectIndexTriplesBundle(getTriples());
  }
}
