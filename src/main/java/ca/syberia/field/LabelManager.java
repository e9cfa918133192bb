package ca.syberia.field;

import java.util.Locale;

/**
 * Display labels of fields, for HTML pages. Without a model at hand the label of a literal is its
 * text and the label of a resource is its local name (the text after the last '/' or '#').
 */
public final class LabelManager
{
  private static final LabelManager INSTANCE = new LabelManager();


  private LabelManager() {}


  public static LabelManager instance()
  {
    return INSTANCE;
  }


  /**
   * @param locale the language of the label; labels here are not translated, so it may be null
   * @return the HTML-escaped label, or null for a null field
   */
  public String getHtmlLabel(NmxField field, Locale locale)
  {
    if (field == null)
      return null;
    return escapeHtml(getLabel(field));
  }


  private static String getLabel(NmxField field)
  {
    String s = field.getString();
    if (field.isLiteral())
      return s;
    int cut = Math.max(s.lastIndexOf('/'), s.lastIndexOf('#'));
    if (cut >= 0 && cut < s.length() - 1)
      return s.substring(cut + 1);
    return s;
  }


  private static String escapeHtml(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
