package ca.syberia.field;

/**
 * Identifies an instrument. Its text is the prefix of every complete resource URI of the
 * instrument: "<id>/<relative path>".
 */
public abstract class InstrumentId extends NmxField
{
  InstrumentId() {}


  /**
   * @return the instrument model number; instruments of the same model may exchange resources
   */
  public abstract int getModel();


  /**
   * @return a name for display
   */
  public abstract String getLongString();


  @Override
  public boolean isComplete()
  {
    return true;
  }


  @Override
  public NmxField[] unprefix()
  {
    return null;
  }
}
