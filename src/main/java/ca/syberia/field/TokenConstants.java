package ca.syberia.field;

/**
 * Token singletons.
 */
public final class TokenConstants
{
  /**
   * The empty resource, standing for "no URI". Tested by identity.
   */
  public static final NmxField BLANK_TOKEN = new NmxResource("");


  private TokenConstants() {}
}
