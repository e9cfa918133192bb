package ca.syberia.rdf;

import java.io.Serializable;

/**
 * Holds the pending data edits of a user session as a model. The model is not serialised with
 * the session: after deserialisation the tracker starts again with no changes.
 */
public class RdfChangeTracker implements Serializable
{
  private static final long serialVersionUID = 1L;

  private transient NmxRdfModel m_dataChanges;


  public RdfChangeTracker()
  {
  }


  /**
   * @return the live model of the pending edits
   */
  public synchronized NmxRdfModel getDataChanges()
  {
    if (m_dataChanges == null)
      m_dataChanges = new LightWeightTriplesBundle(16);
    return m_dataChanges;
  }
}
