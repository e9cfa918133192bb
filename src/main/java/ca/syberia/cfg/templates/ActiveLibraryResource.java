/*
 * A configuration resource whose acceptance also needs the approval of a separate resource owner,
 * and whose value is rolled back if that owner refuses.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;

import java.util.List;

public class ActiveLibraryResource extends ConfigResource
{
  private final ResourceOwner m_realResourceOwner;

  public ActiveLibraryResource(ResourceOwner realOwner, NmxField relativeUri, NmxField type,
      Label label)
  {
    super(relativeUri, type, false, label);
    m_realResourceOwner = realOwner;
  }

  public void verify() throws ValidationException
  {
    super.verify();
  }

  public boolean accept(List messages) throws ValidationException
  {
    // This value is taken before super.accept runs, so that it can be restored if the owner
    // refuses.
    NmxField currentValue = getValue();
    boolean result = super.accept(messages);
    if (result)
    {
      // The owner is asked only after this resource's own accept succeeds, and a false from either
      // makes the result false.
      result &= m_realResourceOwner.accept(messages);
      if (result == false)
        setValueIfValid(currentValue);
    }
    return result;
  }
}
