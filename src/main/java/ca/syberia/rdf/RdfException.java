package ca.syberia.rdf;

/**
 * A checked failure of an RDF model operation.
 */
public class RdfException extends Exception
{
  private static final long serialVersionUID = 1L;


  public RdfException(String message)
  {
    super(message);
  }
}
