package ca.syberia.field;

/**
 * Standard RDF, RDFS and XML Schema terms.
 */
public final class RdfSchema
{
  static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  static final String RDFS_NS = "http://www.w3.org/2000/01/rdf-schema#";
  static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

  /** rdf:type */
  public static final NmxField RDF_TYPE = new NmxResource(RDF_NS + "type");
  /** rdf:value */
  public static final NmxField RDF_VALUE = new NmxResource(RDF_NS + "value");
  /** rdfs:label */
  public static final NmxField RDF_LABEL = new NmxResource(RDFS_NS + "label");
  /** rdfs:comment */
  public static final NmxField RDF_COMMENT = new NmxResource(RDFS_NS + "comment");
  /** rdfs:subClassOf */
  public static final NmxField RDFS_SUBCLASSOF = new NmxResource(RDFS_NS + "subClassOf");
  /** xsd:minInclusive, the lower bound of a range */
  public static final NmxField XSD_MINIMUM = new NmxResource(XSD_NS + "minInclusive");
  /** xsd:maxInclusive, the upper bound of a range */
  public static final NmxField XSD_MAXIMUM = new NmxResource(XSD_NS + "maxInclusive");


  private RdfSchema() {}
}
