/*
 * Declares how a configuration RDF model is built for an instrument, and how the result is saved
 * to, reported as loaded from, and deleted from a per-instrument cache in a directory, plus the
 * root name field.
 */
package ca.syberia.cfg.generate;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;

public interface ConfigurationGenerator {
    public ConfigurationRdfModel generate(ProgressMonitor progress, ViewGuru viewGuru, File cfgFileDir, long cfgFileTime);

    public boolean isLoadedWithCache();

    public void cache(RdfModelReadOnly rdf, File cfgFileDir, InstrumentId id);

    public void clearCache(File cacheFileDir, InstrumentId id);

    public NmxField getRootName();
}
