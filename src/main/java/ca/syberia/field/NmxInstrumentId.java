package ca.syberia.field;

/**
 * An instrument id of the form "Network:Station": two names joined by a colon, without '/'.
 * The text form carries no model number, so every id parsed from text has model 0: all such
 * instruments count as the same model.
 */
public final class NmxInstrumentId extends InstrumentId
{
  static final int DEFAULT_MODEL = 0;

  private final String m_network;
  private final String m_station;
  private final int m_model;


  NmxInstrumentId(String network, String station, int model)
  {
    m_network = network;
    m_station = station;
    m_model = model;
  }


  /**
   * @throws IllegalArgumentException when the text is not "Network:Station"
   */
  public static NmxInstrumentId parseId(String text)
  {
    if (text == null)
      throw new IllegalArgumentException("null instrument id");
    String s = text.trim();
    if (!NmxFieldHelper.isInstrumentIdText(s))
      throw new IllegalArgumentException("Not an instrument id (Network:Station): " + text);
    int colon = s.indexOf(':');
    return new NmxInstrumentId(s.substring(0, colon), s.substring(colon + 1), DEFAULT_MODEL);
  }


  String getNetwork()
  {
    return m_network;
  }


  String getStation()
  {
    return m_station;
  }


  @Override
  public int getModel()
  {
    return m_model;
  }


  /**
   * @return "Network Station"
   */
  @Override
  public String getLongString()
  {
    return m_network + " " + m_station;
  }


  @Override
  public String getString()
  {
    return m_network + ":" + m_station;
  }
}
