/*
 * Defines the schema's named fields as constants. Most are NmxResources that one of four helpers
 * builds by joining a namespace and a local name; the rest are written out directly. RDF_VALUE is
 * the RdfSchema instance itself, and NmxSchema takes several of these fields as its own, so each
 * shared name has one object. term() and type() are package-visible so NmxSchema can use them,
 * while value() and validator() serve only this class.
 */
package ca.syberia.field;

/**
 * Named fields of the configuration schema. The project's own terms are under
 * http://nmx.ca/schema/terms/, its classes under http://nmx.ca/schema/types/, its individuals
 * under http://nmx.ca/schema/values/ and shared validators under http://nmx.ca/validator/.
 * RESOURCE_* and SUFFIX_* are relative names.
 */
public final class PredefinedTokens
{
  /**
   * These namespace strings are compile-time constants, so the helpers can use them in the
   * initializer of any field in the class, whatever its position.
   */
  static final String SCHEMA_NS = "http://nmx.ca/schema/";
  static final String TERMS_NS = SCHEMA_NS + "terms/";
  static final String TYPES_NS = SCHEMA_NS + "types/";
  static final String VALUES_NS = SCHEMA_NS + "values/";
  /**
   * Validators have their own namespace outside SCHEMA_NS, so validator("boolean") joins
   * VALIDATOR_NS and "boolean".
   */
  static final String VALIDATOR_NS = "http://nmx.ca/validator/";
  /**
   * Only DC_HAS_PART is built from this namespace here.
   */
  static final String DC_TERMS_NS = "http://purl.org/dc/terms/";

  // Predicates

  public static final NmxField RDF_VALUE = RdfSchema.RDF_VALUE;
  /** dc:hasPart, parent -> part */
  public static final NmxField DC_HAS_PART = new NmxResource(DC_TERMS_NS + "hasPart");
  /**
   * Each term call creates a new resource from TERMS_NS plus the local name, for example TERMS_NS
   * followed by "index". NmxSchema reuses these fields for the names it shares with this class
   * instead of calling term again.
   */
  public static final NmxField NMX_TERMS_INDEX = term("index");
  public static final NmxField NMX_TERMS_MODEL = term("model");
  public static final NmxField NMX_TERMS_TEMPLATE = term("template");
  public static final NmxField NMX_TERMS_LABEL_REFERENCE = term("labelReference");
  /**
   * The entry-count bounds; NMX_INFINITE below is the resource for an unbounded maximum.
   */
  public static final NmxField NMX_TERMS_MAXENTRIES = term("maxEntries");
  public static final NmxField NMX_TERMS_MINENTRIES = term("minEntries");
  public static final NmxField NMX_TERMS_VALIDATOR = term("validator");
  public static final NmxField NMX_TERMS_VALIDATORVIEW = term("validatorView");
  public static final NmxField NMX_TERMS_VALIDVALUE = term("validValue");
  public static final NmxField NMX_TERMS_VALIDVALUEPARTOWNER = term("validValuePartOwner");
  public static final NmxField NMX_TERMS_SORTORDER = term("sortOrder");
  public static final NmxField NMX_TERMS_ALLOWFUTURETIME = term("allowFutureTime");
  public static final NmxField NMX_TERMS_CREATEDIRECTORY = term("createDirectory");
  public static final NmxField NMX_TERMS_MAXLENGTH = term("maxLength");
  public static final NmxField NMX_TERMS_MINLENGTH = term("minLength");
  public static final NmxField NMX_TERMS_AUTHORIZEDPERMISSION = term("authorizedPermission");
  public static final NmxField NMX_TERMS_VALUE_ALWAYS_LITERAL = term("valueAlwaysLiteral");
  public static final NmxField NMX_TERMS_INFO = term("info");
  public static final NmxField NMX_TERMS_WARNING = term("warning");
  public static final NmxField NMX_TERMS_ERROR = term("error");
  public static final NmxField NMX_TERMS_SERIALNUMBER = term("serialNumber");
  /** xsd:totalDigits */
  public static final NmxField XSD_TOTALDIGITS = new NmxResource(RdfSchema.XSD_NS + "totalDigits");
  /** xsd:fractionDigits */
  public static final NmxField XSD_FRACTIONDIGITS = new NmxResource(RdfSchema.XSD_NS + "fractionDigits");

  // Classes

  public static final NmxField NMX_TYPE_VIEW = type("View");
  /**
   * The view classes are built like NMX_TYPE_VIEW above: type("ViewComposite") joins TYPES_NS and
   * "ViewComposite".
   */
  public static final NmxField NMX_TYPE_VIEW_COMPOSITE = type("ViewComposite");
  public static final NmxField NMX_TYPE_VIEW_ITEM = type("ViewItem");
  public static final NmxField NMX_TYPE_VIEW_COMPOSITE_TABLE = type("ViewCompositeTable");
  public static final NmxField NMX_TYPE_VIEW_COMPOSITE_ROW = type("ViewCompositeRow");
  public static final NmxField NMX_TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER = type("ViewCompositeTemplateOwner");
  public static final NmxField NMX_TYPE_VIEW_VALIDVALUES = type("ViewValidValues");
  public static final NmxField NMX_TYPE_VIEW_VALUEITEM = type("ViewValueItem");

  /**
   * These classes share TYPES_NS with the view and validator classes; only the local name tells
   * them apart.
   */
  public static final NmxField NMX_TYPE_TEMPLATEOWNER = type("TemplateOwner");
  public static final NmxField NMX_TYPE_ACTIVECHOICE = type("ActiveChoice");
  public static final NmxField NMX_TYPE_CONFIG_USED = type("ConfigUsed");
  public static final NmxField NMX_TYPE_NAME = type("Name");
  public static final NmxField NMX_TYPE_DATE = type("Date");
  public static final NmxField NMX_TYPE_ENABLE = type("Enable");
  public static final NmxField NMX_TYPE_IPADDRESS = type("IpAddress");
  public static final NmxField NMX_TYPE_LOGVERBOSITY = type("LogVerbosity");

  /**
   * Validator classes live under TYPES_NS, while the validator individuals further down live under
   * VALIDATOR_NS. NMX_TYPE_VALIDATOR_FILE_EXISTS is a class and NMX_VALIDATOR_FILE_EXISTS is an
   * individual, and their texts differ.
   */
  public static final NmxField NMX_TYPE_VALIDATOR = type("Validator");
  public static final NmxField NMX_TYPE_VALIDATOR_VALIDVALUES = type("ValidatorValidValues");
  public static final NmxField NMX_TYPE_VALIDATOR_BOOLEAN = type("ValidatorBoolean");
  public static final NmxField NMX_TYPE_VALIDATOR_IPADDRESS = type("ValidatorIpAddress");
  public static final NmxField NMX_TYPE_VALIDATOR_INTERFACE_IPADDRESS = type("ValidatorInterfaceIpAddress");
  public static final NmxField NMX_TYPE_VALIDATOR_DEST_IPADDRESS = type("ValidatorDestIpAddress");
  public static final NmxField NMX_TYPE_VALIDATOR_MULTICAST_IPADDRESS = type("ValidatorMulticastIpAddress");
  public static final NmxField NMX_TYPE_VALIDATOR_IPADDRESS_MASK = type("ValidatorIpAddressMask");
  public static final NmxField NMX_TYPE_VALIDATOR_RESOLVABLE_HOSTNAME = type("ValidatorResolvableHostname");
  public static final NmxField NMX_TYPE_VALIDATOR_PORTNUMBER = type("ValidatorPortNumber");
  public static final NmxField NMX_TYPE_VALIDATOR_PORTNUMBER_UNRESTRICTED = type("ValidatorPortNumberUnrestricted");
  public static final NmxField NMX_TYPE_VALIDATOR_RANGE = type("ValidatorRange");
  public static final NmxField NMX_TYPE_VALIDATOR_RANGE_INTEGER = type("ValidatorRangeInteger");
  public static final NmxField NMX_TYPE_VALIDATOR_STRING = type("ValidatorString");
  public static final NmxField NMX_TYPE_VALIDATOR_DATE = type("ValidatorDate");
  public static final NmxField NMX_TYPE_VALIDATOR_DIRECTORY = type("ValidatorDirectory");
  public static final NmxField NMX_TYPE_VALIDATOR_FILE_EXISTS = type("ValidatorFileExists");

  // Individuals

  /** "no upper limit" for max entries; a resource, not a literal */
  public static final NmxField NMX_INFINITE = value("infinite");
  /**
   * Sort orders are individuals under VALUES_NS, each a separate resource.
   */
  public static final NmxField NMX_SORTORDER_ASCII_FORWARD = value("sortOrderAsciiForward");
  public static final NmxField NMX_SORTORDER_ASCII_REVERSE = value("sortOrderAsciiReverse");
  public static final NmxField NMX_SORTORDER_NUMERIC_FORWARD = value("sortOrderNumericForward");
  public static final NmxField NMX_SORTORDER_NUMERIC_REVERSE = value("sortOrderNumericReverse");
  /**
   * Built straight from SCHEMA_NS plus "units/", outside the terms, types and values namespaces
   * that the helpers cover.
   */
  public static final NmxField NMX_UNIT_HEXADECIMAL = new NmxResource(SCHEMA_NS + "units/hexadecimal");
  /**
   * A local name may hold a slash: "directory/create" yields a single NmxResource whose text
   * contains it.
   */
  public static final NmxField NMX_VALIDATOR_DIRECTORY_CREATE = validator("directory/create");
  public static final NmxField NMX_VALIDATOR_DIRECTORY_NOCREATE = validator("directory/noCreate");
  public static final NmxField NMX_VALIDATOR_FILE_EXISTS = validator("fileExists");
  /** absolute, shared boolean validator */
  public static final NmxField VALIDATOR_BOOLEAN = validator("boolean");
  /** absolute, shared URL validator; its view is VALIDATOR_URL + "/" + SUFFIX_DEFAULTVIEW */
  public static final NmxField VALIDATOR_URL = validator("url");

  // Relative names

  /** a resource's default view is resource + "/view" */
  public static final NmxField SUFFIX_DEFAULTVIEW = new NmxResource("view");
  /** a resource's private validator is resource + "/validator" */
  public static final NmxField SUFFIX_VALIDATOR = new NmxResource("validator");
  /** the used flag under a templated entry */
  public static final NmxField RESOURCE_CONFIG_USED = new NmxResource("used");
  /**
   * These names have no scheme or instrument prefix, so NmxFieldHelper.isAbsolute returns false
   * for them. In "validators/date" the '/' comes before any colon, which stops the scan.
   */
  public static final NmxField RESOURCE_ENTRY = new NmxResource("entry");
  public static final NmxField RESOURCE_VALIDATOR_DATE = new NmxResource("validators/date");
  public static final NmxField RESOURCE_VALIDATOR_IPADDRESS = new NmxResource("validators/ipAddress");
  public static final NmxField RESOURCE_VALIDATOR_INTERFACE_IPADDRESS = new NmxResource("validators/interfaceIpAddress");
  public static final NmxField RESOURCE_VALIDATOR_DEST_IPADDRESS = new NmxResource("validators/destIpAddress");
  public static final NmxField RESOURCE_VALIDATOR_MULTICAST_IPADDRESS = new NmxResource("validators/multicastIpAddress");
  public static final NmxField RESOURCE_VALIDATOR_IPADDRESS_MASK = new NmxResource("validators/ipAddressMask");
  public static final NmxField RESOURCE_VALIDATOR_PORTNUMBER_UNRESTRICTED = new NmxResource("validators/portNumberUnrestricted");


  /**
   * Not instantiable; the class only holds constants.
   */
  private PredefinedTokens() {}


  /**
   * Package-visible so NmxSchema can build its own terms, such as "datatype", in the same
   * namespace. Each call returns a new instance, even for a name already used.
   */
  static NmxField term(String localName)
  {
    return new NmxResource(TERMS_NS + localName);
  }


  /**
   * Package-visible for NmxSchema's TYPE_GROUP, which joins TYPES_NS and "Group".
   */
  static NmxField type(String localName)
  {
    return new NmxResource(TYPES_NS + localName);
  }


  /**
   * Private, so individuals under VALUES_NS are only built in this class; value("infinite") joins
   * VALUES_NS and "infinite".
   */
  private static NmxField value(String localName)
  {
    return new NmxResource(VALUES_NS + localName);
  }


  /**
   * Joins VALIDATOR_NS and the local name, which may be a path such as "directory/noCreate".
   */
  private static NmxField validator(String localName)
  {
    return new NmxResource(VALIDATOR_NS + localName);
  }
}
