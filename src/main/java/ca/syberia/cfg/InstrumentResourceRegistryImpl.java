/*
 * Keeps an instrument's registered resources, the proxies that own resources elsewhere, and a map
 * from each URI fragment to its full resource URI, which the constructor seeds from a
 * per-instrument cache file. Resources enter through registerResource, registerProxiedResources or
 * addResource, which each update both the resource set and the fragment map, and removeResource
 * undoes both. A fragment shared by distinct resources maps to null, so getResourceByUriFragment
 * cannot resolve it. cache writes the unambiguous mappings back to disk so a later instance can
 * start with them.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.Resource;
import ca.syberia.cfg.generate.java.UriHelper;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.field.BinaryRdfFieldLoader;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InstrumentResourceRegistryImpl implements InstrumentResourceRegistry
{
    /**
     * Proxies registered through either register method; being a set, a proxy registered twice is
     * kept once.
     */
    private final Collection<ResourceOwnerProxy> m_proxies = new HashSet<ResourceOwnerProxy>(3);
           private final Set<NmxField> m_resources = new HashSet<NmxField>();
    /**
     * A null value marks a fragment used by at least two distinct resources, so containsKey is
     * what tells "ambiguous" apart from "unknown".
     */
    private final Map<NmxField, NmxField> m_fragmentToUri;


//************************************************************************

    InstrumentResourceRegistryImpl(InstrumentId id, File cacheDirectory)
    {
	// loadCache gives null when the file is missing, unreadable or bad, and the registry then
	// starts with an empty map.
	Map<NmxField, NmxField> cache = loadCache(cacheDirectory, id);
	m_fragmentToUri = (cache == null ? new HashMap<NmxField, NmxField>() : cache);
    }


//************************************************************************

    public Collection<NmxField> getAllResources() { return m_resources; }
    public boolean contains(NmxField resource) { return m_resources.contains(resource); }
    /**
     * Returns null both for a fragment never seen and for one that is ambiguous.
     */
    public NmxField getResourceByUriFragment(NmxField fragment) { return m_fragmentToUri.get(fragment); }


//************************************************************************

    public void registerResource(Resource resource)
    {
	// Only the resource's own URI is added here; the resources a proxy stands for are added by
	// registerProxiedResources.
	addResource(resource.getUri());
	if (resource instanceof ResourceOwnerProxy) m_proxies.add((ResourceOwnerProxy) resource);
    }


    public void registerProxiedResources(ResourceOwnerProxy proxy)
    {
	for (NmxField r : proxy.getResources()) {
	    addResource(r);
	}
	m_proxies.add(proxy);
    }


    /**
     * True as soon as any registered proxy claims the resource; the cost grows with the number of
     * proxies.
     */
    public boolean isProxied(NmxField resource)
    {
	for (ResourceOwnerProxy proxy : getProxies()) {
	    if (proxy.isProxied(resource)) return true;
	}
	return false;
    }


    Collection<ResourceOwnerProxy> getProxies() { return m_proxies; }


    public void addResource(NmxField resource)
    {
	// A resource whose URI has no fragment still enters the set but never the map.
	NmxField fragment = UriHelper.getUriFragment(resource);
	if (fragment != null) {
	    // Example: after a#x, adding b#x finds x mapped to a, which differs, so x becomes null;
	    // adding a#x again then compares a with null and x stays null until a removal rebuilds it.
	    if (m_fragmentToUri.containsKey(fragment) && (!resource.equals(m_fragmentToUri.get(fragment)))) {
		m_fragmentToUri.put(fragment, null);   // fragments are not unique!
	    }
	    else {
		m_fragmentToUri.put(fragment, resource);
	    }
	}
	m_resources.add(resource);
    }

    void removeResource(NmxField resource)
    {
	m_resources.remove(resource);
	NmxField fragment = UriHelper.getUriFragment(resource);
	// Drops the fragment entry, then maps it again from the resources still sharing it: to the
	// one left, or to the null ambiguity marker while several are.
	if (fragment != null) {
	    m_fragmentToUri.remove(fragment);
	    for (NmxField r : m_resources) {
		// Example: with a#x, b#x and c#x registered, removing c clears x, then a maps x to a and b
		// turns it to null; a later removal of b leaves x mapped to a.
		if (fragment.equals(UriHelper.getUriFragment(r))) m_fragmentToUri.put(fragment, m_fragmentToUri.containsKey(fragment) ? null : r);
	    }
	}
    }


//************************************************************************

    public void cache(File directory, InstrumentId id)
    {
	// The file name is the id's string form plus a fixed suffix, shared with clearCache and
	// loadCache.
	File file = getNameToResourceCacheFile(directory, id.toString());

	// Creates the directory so the output stream can create the file; if that fails, the
	// IOException path below handles it.
	directory.mkdirs();
	DataOutputStream out = null;
	try {
	    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	    // The header counts ambiguous entries too, although they are not written; loadCache uses
	    // it only as a capacity and reads pairs until the stream ends.
	    int size = m_fragmentToUri.size();
	    out.writeInt(size);
	    for (Map.Entry<NmxField, NmxField> entry : m_fragmentToUri.entrySet()) {
		// Ambiguous fragments are skipped, so a reloaded cache holds only fragments that resolve
		// to one resource.
		if (entry.getValue() != null) {
		    entry.getKey().write(out);
		    entry.getValue().write(out);
		}
	    }
	    out.flush();
	    Log.verbose(this, 1, "Wrote name to resource cache (" + size + ")");
	}
	catch (IOException e) {
	    Log.warning(this, 4, "Could not write name to resource cache", e);
	    // A half-written file is removed so the next loadCache does not read a truncated cache.
	    if (file.exists()) file.delete();
	}
	finally {
	    if (out != null) {
		try {
		    out.close();
		}
		catch (IOException e1) {
		}
	    }
	}
    }


    public void clearCache(File directory, InstrumentId id)
    {
	File file = getNameToResourceCacheFile(directory, id.toString());
	// Only the file goes; the in-memory map is left as it is.
	if (file.exists()) file.delete();
    }


    private File getNameToResourceCacheFile(File directory, String id)
    { return new File(directory, id + "_nameToResource.cache"); }


//************************************************************************

    /**
     * Load name to resource map from a cache file, if it exists.
     *
     * @param dir  Directory where cache files are stored.
     * @return  Name to resource map, or null if it could not be loaded.
     */
    private Map<NmxField, NmxField> loadCache(File dir, InstrumentId id)
    {
	Map<NmxField, NmxField> nameToResource = null;
	File file = getNameToResourceCacheFile(dir, id.toString());

	// A missing or unreadable file skips loading, and null is returned.
	if (file.canRead()) {
	    try {
		long start = MonotonicTime.mark();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
		    int size = in.readInt();
		    nameToResource = new HashMap<NmxField, NmxField>(size);
		    BinaryRdfFieldLoader loader = BinaryRdfFieldLoader.get(false);
		    // Pairs are read as key then value until no bytes remain.
		    while (in.available() > 0) {
			NmxField key = loader.load(in);
			NmxField value = loader.load(in);
			if ((key == null) || (value == null)) {
			    Log.warning(this, 6, "Invalid name-resource pair: " + key + "=" + value);
			    // A single bad pair throws away the whole cache; the finally block still closes
			    // the stream.
			    return null;
			}
			nameToResource.put(key, value);
		    }
		    if (Log.isVerbose()) {
			Log.verbose(this, 2, "Read name to resource cache (" + size + " pairs in " + MonotonicTime.elapsedMillis(start) + "ms)");
		    }
		}
		finally {
		    in.close();
		}
	    }
	    catch (IOException e) {
		Log.warning(this, 5, "Could not load name to resource cache", e);
		// Any read error also gives null, so the constructor falls back to an empty map.
		nameToResource = null;
	    }
	}

	return nameToResource;
     }
}
