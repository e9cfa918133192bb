/*
 * NullViewGuru whose isViewEnabled always reports false.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;

public class OffViewGuru extends NullViewGuru
{
public OffViewGuru(InstrumentId id) { super(id); }

public boolean isViewEnabled() { return false; }

}
