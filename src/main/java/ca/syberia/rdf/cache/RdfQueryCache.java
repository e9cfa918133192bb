package ca.syberia.rdf.cache;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.NmxRdfModelReadOnly;

import java.util.HashMap;
import java.util.Map;

/**
 * Memoises one query per subject over a model. Answers (null included) are kept as first
 * computed, so they may go stale if the model changes.
 */
public class RdfQueryCache
{
  private final RdfQuery m_query;
  private final NmxRdfModelReadOnly m_model;
  private final Map<NmxField, NmxField> m_answers = new HashMap<NmxField, NmxField>();


  public RdfQueryCache(RdfQuery query, NmxRdfModelReadOnly model)
  {
    m_query = query;
    m_model = model;
  }


  public synchronized NmxField get(NmxField subject)
  {
    if (m_answers.containsKey(subject))
      return m_answers.get(subject);
    NmxField answer = m_query.get(m_model, subject);
    m_answers.put(subject, answer);
    return answer;
  }
}
