package ca.syberia.field;

import ca.syberia.util.GlobalServiceLocator;

/**
 * The id of the instrument this process runs as.
 */
public final class MyInstrumentId
{
  private MyInstrumentId() {}


  /**
   * @return the id given by the installed service locator, or null when none is installed
   * @throws ClassCastException when the installed locator is not an InstrumentIdLocator
   */
  public static InstrumentId get()
  {
    Object locator = GlobalServiceLocator.getServiceLocator();
    if (locator == null)
      return null;
    return ((InstrumentIdLocator) locator).getMyInstrumentId();
  }
}
