package ca.syberia.field;

/**
 * The side of the installed service locator that knows this process's instrument id.
 */
public interface InstrumentIdLocator
{
  InstrumentId getMyInstrumentId();
}
