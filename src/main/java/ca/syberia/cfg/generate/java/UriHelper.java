/*
 * Static helpers for configuration resource URIs: makeCompleteUri anchors a relative URI to an
 * instrument id, checkUriStandards logs a warning for a path with a leading or trailing slash, and
 * getUriFragment removes the instrument part so the remainder is relative.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.Log;

public class UriHelper
{
  private UriHelper() {}

  public static NmxField makeCompleteUri(InstrumentId id, NmxField relativeUri)
  {
    NmxField completeUri;
    if (relativeUri.getString().startsWith("http://") || relativeUri.getString().startsWith(id.getString()))
      completeUri = relativeUri;
    else
      completeUri = NmxFieldFactory.addSuffixToUri(id, relativeUri);
    return completeUri;
  }

  public static void checkUriStandards(NmxField relativeUri, String uriString)
  {
    // The length test keeps charAt from failing on an empty string. "/a" or "a/" logs a warning,
    // while "a/b" does not; relativeUri appears only in the message.
    if (uriString.length() > 0 && (uriString.charAt(0) == '/' || uriString.charAt(uriString.length() - 1) == '/'))
      Log.warning(UriHelper.class.getSimpleName(), 999, "URI does not match NMX Standards: " + relativeUri);
  }

  public static NmxField getUriFragment(NmxField resource)
  {
    NmxField fragment;
    if (resource instanceof MultiField)
    {
      NmxField[] fields = ((MultiField)resource).getFields();
      // For fields [id, a, b] the id is dropped and a MultiField of [a, b] is returned; for [id,
      // a], just a is returned.
      if (fields[0] instanceof InstrumentId)
      {
        if (fields.length == 2)
          fragment = fields[1];
        else
        {
          NmxField[] newFields = new NmxField[fields.length - 1];
          System.arraycopy(fields, 1, newFields, 0, newFields.length);
          fragment = MultiField.get(newFields);
        }

      }
      else if (NmxField.isAbsolute(resource.toString()))
      {
        // An absolute multi-part URI has no fragment, so callers must handle null.
        fragment = null;
      }
      else
        throw new IllegalArgumentException("Expected configuration resource URI to start with an InstrumentId or be absolute: " + resource);
    }
    else
    {
      // For a single field, the text after the first slash is loaded as the fragment, so "x/y/z"
      // gives "y/z"; text with no slash is returned as is.
      String path = resource.toString();
      int slashIndex = path.indexOf('/');
      if (slashIndex == -1)
        fragment = resource;
      else
        fragment = NmxFieldFactory.loadResource(path.substring(slashIndex + 1));
    }
    return fragment;
  }
}
