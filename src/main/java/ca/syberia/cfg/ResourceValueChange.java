/*
 * Immutable record of one resource's value change, holding the resource, its old value and its new
 * value, with equality defined over all three.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;

public class ResourceValueChange
{
    private final NmxField m_resource;
    private final NmxField m_oldValue;
    private final NmxField m_newValue;

    public ResourceValueChange(final NmxField resource, final NmxField oldValue, final NmxField newValue)
    {
        super();
        m_resource = resource;
        m_oldValue = oldValue;
        m_newValue = newValue;
    }

    public NmxField getResource()
    {
        return m_resource;
    }

    public NmxField getOldValue()
    {
        return m_oldValue;
    }

    public NmxField getNewValue()
    {
        return m_newValue;
    }

    @Override
    public String toString()
    {
        // Example output: "res: old -> new", using each field's own toString.
        return m_resource + ": " + m_oldValue + " -> " + m_newValue;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ResourceValueChange)
        {
            if (obj == this)
            {
                return true;
            }

            ResourceValueChange other = (ResourceValueChange) obj;
            return m_resource.equals(other.m_resource) && m_oldValue.equals(other.m_oldValue) && m_newValue.equals(other.m_newValue);

        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // XOR is symmetric, so a change A->B and its reverse B->A share a hash code. equals still
        // tells them apart because it compares old with old and new with new.
        return m_resource.hashCode() ^ m_oldValue.hashCode() ^ m_newValue.hashCode();
    }
}
