package ca.syberia.field;

/**
 * Schema terms of resources: datatypes, units, modifiability and groups. Terms shared with
 * PredefinedTokens are the same instances.
 */
public final class NmxSchema
{
  /** resource -> one of the DATATYPE_* individuals */
  public static final NmxField TERMS_DATATYPE = PredefinedTokens.term("datatype");
  /** resource -> boolean literal */
  public static final NmxField TERMS_MODIFIABLE = PredefinedTokens.term("modifiable");
  /** resource -> units resource */
  public static final NmxField TERMS_UNITS = PredefinedTokens.term("units");
  public static final NmxField TERMS_MODEL = PredefinedTokens.NMX_TERMS_MODEL;
  public static final NmxField TERMS_LABEL_REFERENCE = PredefinedTokens.NMX_TERMS_LABEL_REFERENCE;
  public static final NmxField DC_HASPART = PredefinedTokens.DC_HAS_PART;
  public static final NmxField TERMS_INFO = PredefinedTokens.NMX_TERMS_INFO;
  public static final NmxField TERMS_WARNING = PredefinedTokens.NMX_TERMS_WARNING;
  public static final NmxField TERMS_ERROR = PredefinedTokens.NMX_TERMS_ERROR;

  public static final NmxField DATATYPE_BOOLEAN = datatype("boolean");
  /** seconds, or "yyyy-MM-dd HH:mm:ss" */
  public static final NmxField DATATYPE_DATE = datatype("date");
  public static final NmxField DATATYPE_INTEGER = datatype("integer");
  public static final NmxField DATATYPE_IPADDRESS = datatype("ipAddress");

  public static final NmxField TYPE_GROUP = PredefinedTokens.type("Group");


  private NmxSchema() {}


  private static NmxField datatype(String localName)
  {
    return new NmxResource(PredefinedTokens.SCHEMA_NS + "datatypes/" + localName);
  }
}
