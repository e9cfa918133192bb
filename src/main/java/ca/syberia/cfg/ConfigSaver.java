/*
 * Defines persistence of configuration: loading and saving the whole set or a given RDF bundle,
 * exposing it as triples, and adding or removing entries per owner.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.TriplesBundle;

import java.io.IOException;

public abstract interface ConfigSaver {
    public abstract void reset();
    public abstract void save() throws Exception;
    public abstract void save(ResourceInfo rdf) throws Exception;
    public abstract void load() throws IOException;
    public abstract TriplesBundle getConfig();
    public abstract void addConfig(ResourceOwner owner);
    public abstract void removeConfig(NmxField ownerUri);
}
