package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * A label reference read from a model, which knows the text the referenced resource held.
 */
final class ReferenceLabel extends Label
{
  private final NmxField m_text;


  ReferenceLabel(NmxField reference, NmxField text)
  {
    super(reference, true);
    m_text = text;
  }


  @Override
  public String toString()
  {
    return m_text == null ? super.toString() : m_text.getString();
  }
}
