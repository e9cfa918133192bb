package ca.syberia.rdf;

/**
 * The model breaks the configuration schema (for example two parts at one position).
 */
public class SchemaException extends RdfException
{
  private static final long serialVersionUID = 1L;


  public SchemaException(String message)
  {
    super(message);
  }
}
