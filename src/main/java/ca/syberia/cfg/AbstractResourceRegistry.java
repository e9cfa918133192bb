package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.HashMap;

public abstract class AbstractResourceRegistry implements InstrumentResourceRegistry
{
    /* all the resources registered, keyed by uri */
    private final HashMap m_resources = new HashMap();

    public Collection getAllResources()
    {
        // This is a view of the map, so later registrations show up in it.
        return m_resources.values();
    }

    public void registerResource( Resource resource )
    {
        // Null is ignored, and a second resource with the same uri replaces the first.
        if( resource != null ) m_resources.put( resource.getUri() , resource );
    }

    /**
     * Looks up a registered resource by its uri
     */
    public Resource getResource( NmxField uri )
    {
        return (Resource)m_resources.get( uri );
    }
}
