/*
 * AbstractViewGuru that sets up no mapping and always places a resource under the default view
 * composite it is given.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

public class NullViewGuru extends AbstractViewGuru
{
public NullViewGuru(InstrumentId id) { super(id); }

protected void initMapping() {}

public NmxField determineParentView(NmxField type, int typeIndex, NmxField resourceUri, NmxField defaultViewComposite)
{ return defaultViewComposite; }

}
