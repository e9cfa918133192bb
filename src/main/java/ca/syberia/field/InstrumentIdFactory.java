package ca.syberia.field;

/**
 * Parses instrument ids.
 */
public final class InstrumentIdFactory
{
  private InstrumentIdFactory() {}


  /**
   * @throws IllegalArgumentException when the text is not an instrument id
   */
  public static InstrumentId load(String text)
  {
    return NmxInstrumentId.parseId(text);
  }
}
