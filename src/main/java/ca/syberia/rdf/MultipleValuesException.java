package ca.syberia.rdf;

/**
 * Several values were found where at most one was expected.
 */
public class MultipleValuesException extends RdfException
{
  private static final long serialVersionUID = 1L;


  public MultipleValuesException(String message)
  {
    super(message);
  }
}
