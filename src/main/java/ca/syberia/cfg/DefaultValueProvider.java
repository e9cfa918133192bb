package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.io.IOException;
import java.util.Map;

/**
 * Supplies default values, keyed by resource.
 *
 */

public interface DefaultValueProvider
{
  /**
   * Maps each resource to its default value. Reading the defaults can fail with IOException.
   */
  public Map<NmxField, NmxField> loadDefaultValues() throws IOException;
}
