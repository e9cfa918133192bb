/*
 * Holds the classpath path of the schema resource and gives the configuration package its own
 * names for predefined NmxField tokens. Each field is an alias of a PredefinedTokens constant, so
 * code can refer to it through ConfigSchema and get the same object.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public class ConfigSchema
{
  /**
   * The private constructor keeps this class from being instantiated, because it serves only as a
   * holder of constants.
   */
  private ConfigSchema() {}

  
  /**
   * The path starts with a slash, so it is a classpath location resolved from the root and not a
   * path on the file system.
   */
  public static final String SCHEMA_FILE = "/ca/syberia/cfg/schema.srdf";
  
  /**
   * The view types below cover plain, composite, item, table, row and template-owner views, and
   * each alias keeps the source token's name without its NMX_ prefix.
   */
  public static final NmxField TYPE_VIEW = PredefinedTokens.NMX_TYPE_VIEW;
  public static final NmxField TYPE_VIEW_COMPOSITE = PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE;
  public static final NmxField TYPE_VIEW_ITEM = PredefinedTokens.NMX_TYPE_VIEW_ITEM;
  public static final NmxField TYPE_VIEW_COMPOSITE_TABLE = PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_TABLE;
  public static final NmxField TYPE_VIEW_COMPOSITE_ROW = PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_ROW;
  public static final NmxField TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER = PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER;
  
  /**
   * The validator-type aliases start here. Two of them are renamed rather than copied:
   * TYPE_VALIDATOR_PORT_NUMBER aliases NMX_TYPE_VALIDATOR_PORTNUMBER, and
   * TYPE_VALIDATOR_UNRESTRICTED_PORT_NUMBER aliases NMX_TYPE_VALIDATOR_PORTNUMBER_UNRESTRICTED.
   */
  public static final NmxField TYPE_VALIDATOR = PredefinedTokens.NMX_TYPE_VALIDATOR;
  public static final NmxField TYPE_VALIDATOR_VALIDVALUES = PredefinedTokens.NMX_TYPE_VALIDATOR_VALIDVALUES;
  public static final NmxField TYPE_VALIDATOR_IPADDRESS = PredefinedTokens.NMX_TYPE_VALIDATOR_IPADDRESS;
  public static final NmxField TYPE_VALIDATOR_INTERFACE_IPADDRESS = PredefinedTokens.NMX_TYPE_VALIDATOR_INTERFACE_IPADDRESS;
  public static final NmxField TYPE_VALIDATOR_DEST_IPADDRESS = PredefinedTokens.NMX_TYPE_VALIDATOR_DEST_IPADDRESS;
  public static final NmxField TYPE_VALIDATOR_RESOLVABLE_HOSTNAME = PredefinedTokens.NMX_TYPE_VALIDATOR_RESOLVABLE_HOSTNAME;
  public static final NmxField TYPE_VALIDATOR_MULTICAST_IPADDRESS = PredefinedTokens.NMX_TYPE_VALIDATOR_MULTICAST_IPADDRESS;
  public static final NmxField TYPE_VALIDATOR_IPADDRESS_MASK = PredefinedTokens.NMX_TYPE_VALIDATOR_IPADDRESS_MASK;
  public static final NmxField TYPE_VALIDATOR_PORT_NUMBER = PredefinedTokens.NMX_TYPE_VALIDATOR_PORTNUMBER;
  public static final NmxField TYPE_VALIDATOR_UNRESTRICTED_PORT_NUMBER = PredefinedTokens.NMX_TYPE_VALIDATOR_PORTNUMBER_UNRESTRICTED;
  public static final NmxField TYPE_VALIDATOR_BOOLEAN = PredefinedTokens.NMX_TYPE_VALIDATOR_BOOLEAN;
  public static final NmxField TYPE_VALIDATOR_RANGE = PredefinedTokens.NMX_TYPE_VALIDATOR_RANGE;
  public static final NmxField TYPE_VALIDATOR_RANGE_INTEGER = PredefinedTokens.NMX_TYPE_VALIDATOR_RANGE_INTEGER;
  public static final NmxField TYPE_VALIDATOR_STRING = PredefinedTokens.NMX_TYPE_VALIDATOR_STRING;
  public static final NmxField TYPE_VALIDATOR_DATE = PredefinedTokens.NMX_TYPE_VALIDATOR_DATE;
  public static final NmxField TYPE_VALIDATOR_DIRECTORY = PredefinedTokens.NMX_TYPE_VALIDATOR_DIRECTORY;
  public static final NmxField TYPE_VALIDATOR_FILE_EXISTS = PredefinedTokens.NMX_TYPE_VALIDATOR_FILE_EXISTS;
  
  /**
   * These are term tokens for length limits and for allowing future times, kept apart from the
   * type tokens above.
   */
  public static final NmxField TERMS_ALLOWFUTURETIME = PredefinedTokens.NMX_TERMS_ALLOWFUTURETIME;
  public static final NmxField TERMS_MAXLENGTH = PredefinedTokens.NMX_TERMS_MAXLENGTH;
  public static final NmxField TERMS_MINLENGTH = PredefinedTokens.NMX_TERMS_MINLENGTH;
  
  /**
   * Unlike the neighbouring aliases, these two map to PredefinedTokens constants that have no NMX_
   * prefix.
   */
  public static final NmxField VALIDATOR_BOOLEAN = PredefinedTokens.VALIDATOR_BOOLEAN;
  public static final NmxField VALIDATOR_URL = PredefinedTokens.VALIDATOR_URL;
  
  
  /**
   * These aliases cover the view type for valid-value lists and its items.
   */
  public static final NmxField TYPE_VIEW_VALIDVALUES = PredefinedTokens.NMX_TYPE_VIEW_VALIDVALUES;  
  public static final NmxField TYPE_VIEW_VALUEITEM = PredefinedTokens.NMX_TYPE_VIEW_VALUEITEM;

  /**
   * TERMS_SORTORDER is paired with four tokens that choose between ASCII and numeric ordering,
   * each either forward or reverse.
   */
  public static final NmxField TERMS_SORTORDER = PredefinedTokens.NMX_TERMS_SORTORDER;
  public static final NmxField SORTORDER_ASCII_FORWARD = PredefinedTokens.NMX_SORTORDER_ASCII_FORWARD;
  public static final NmxField SORTORDER_ASCII_REVERSE = PredefinedTokens.NMX_SORTORDER_ASCII_REVERSE;
  public static final NmxField SORTORDER_NUMERIC_FORWARD = PredefinedTokens.NMX_SORTORDER_NUMERIC_FORWARD;
  public static final NmxField SORTORDER_NUMERIC_REVERSE = PredefinedTokens.NMX_SORTORDER_NUMERIC_REVERSE;
  
  public static final NmxField TERMS_TEMPLATE = PredefinedTokens.NMX_TERMS_TEMPLATE; 
  
  public static final NmxField TYPE_LOGVERBOSITY = PredefinedTokens.NMX_TYPE_LOGVERBOSITY;
  
  /**
   * The entry-count terms sit next to NMX_INFINITE, which is the only alias here that keeps the
   * NMX_ prefix of its source.
   */
  public static final NmxField TERMS_MAXENTRIES = PredefinedTokens.NMX_TERMS_MAXENTRIES;
  public static final NmxField TERMS_MINENTRIES = PredefinedTokens.NMX_TERMS_MINENTRIES;
  public static final NmxField NMX_INFINITE = PredefinedTokens.NMX_INFINITE;
  
  public static final NmxField TYPE_IPADDRESS = PredefinedTokens.NMX_TYPE_IPADDRESS;
  
  public static final NmxField TYPE_ENABLE = PredefinedTokens.NMX_TYPE_ENABLE;

  public static final NmxField TERMS_AUTHORIZEDPERMISSION = PredefinedTokens.NMX_TERMS_AUTHORIZEDPERMISSION;
  
  public static final NmxField TERMS_SERIALNUMBER = PredefinedTokens.NMX_TERMS_SERIALNUMBER;
  
  public static final NmxField TERMS_VALIDATOR = PredefinedTokens.NMX_TERMS_VALIDATOR;
  
  public static final NmxField TERMS_VALIDVALUE = PredefinedTokens.NMX_TERMS_VALIDVALUE;
  
  /**
   * The Java name adds an underscore: TERMS_VALIDATOR_VIEW aliases NMX_TERMS_VALIDATORVIEW.
   */
  public static final NmxField TERMS_VALIDATOR_VIEW = PredefinedTokens.NMX_TERMS_VALIDATORVIEW;
  
  public static final NmxField TERMS_VALIDVALUEPARTOWNER = PredefinedTokens.NMX_TERMS_VALIDVALUEPARTOWNER;
    
  public static final NmxField TYPE_DATE = PredefinedTokens.NMX_TYPE_DATE;
  
  public static final NmxField TYPE_TEMPLATEOWNER = PredefinedTokens.NMX_TYPE_TEMPLATEOWNER;
  
  public static final NmxField TYPE_NAME = PredefinedTokens.NMX_TYPE_NAME;
  
  public static final NmxField TERMS_CREATEDIRECTORY = PredefinedTokens.NMX_TERMS_CREATEDIRECTORY;
  
  /**
   * Each alias holds the same object as its PredefinedTokens constant, so comparing either name
   * against a token gives the same result.
   */
  public static final NmxField TERMS_VALUE_ALWAYS_LITERAL = PredefinedTokens.NMX_TERMS_VALUE_ALWAYS_LITERAL;

}
