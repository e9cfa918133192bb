/*
 * Adds a file cache to JavaConfigurationGenerator, with one file per instrument in the
 * configuration directory. cache writes the model with SuperRdfWriter and deletes the file if
 * writing fails. loadCache reads the file back only when it is at least as new as the
 * configuration time. It wraps the result in a ResourceInfo and records that the cache was used. A
 * cache that cannot be read is logged and removed, and null is returned.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.InstrumentId;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SuperRdfReader;
import ca.syberia.rdf.SuperRdfWriter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PropertyHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CachingJavaConfigurationGenerator extends JavaConfigurationGenerator {
    /**
     * Read once when the class loads. When enabled, only loading is skipped; cache and clearCache
     * still write and delete files.
     */
    private static final boolean SKIP_CACHE    = PropertyHelper.isEnabled("config.skip.cache");

    /**
     * Volatile so a load on one thread is seen by isLoadedWithCache on another; the shown code
     * only ever sets it to true.
     */
    private volatile boolean m_loadedCache = false;

    public CachingJavaConfigurationGenerator(ResourceOwnerFactory resourceFactory) {
        super(resourceFactory);
    }

    private File getCacheFile(File cfgFileDir, InstrumentId id) {
        // For an id whose text is "A", the file is "A_javaConfig.srdf" inside cfgFileDir.
        return new File(cfgFileDir, id + "_javaConfig.srdf");
    }

    @Override
    public void cache(RdfModelReadOnly rdf, File cfgFileDirectory, InstrumentId id) {
        File file = getCacheFile(cfgFileDirectory, id);
        // mkdir creates only the last directory level and its result is ignored; a missing path
        // shows up as an exception from FileOutputStream below.
        file.getParentFile().mkdir();
        DataOutputStream out = null;
        boolean success = false;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            long start = MonotonicTime.mark();
            new SuperRdfWriter().write(rdf, out);
            out.flush();
            // Set only after flush succeeds, so any failure during write or flush leaves it false
            // and the finally block deletes the partial file.
            success = true;
            if (Log.isVerbose()) {
                Log.verbose(this, 14, "Saved configuration cache for " +
                        id + " (" + rdf.size() + "triples in " +
                        MonotonicTime.elapsedMillis(start) + "ms in " +
                        out.size() + "bytes)");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Treated, as the message says, as the model being changed by another thread while it
            // was written.
            Log.warning(this, 12,
                            "Could not save configuration cache because RDF was modified during write");
        } catch (Exception e) {
            Log.warning(this, 11,
                            "Could not save configuration cache",
                            e);
        } finally {
            // The file is deleted only if the stream was opened, since opening it is what creates
            // the file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
                if (!success) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public boolean isLoadedWithCache() {
        return m_loadedCache;
    }

    @Override
    public void clearCache(File cfgFileDirectory, InstrumentId id) {
        File file = getCacheFile(cfgFileDirectory, id);
        if (file.exists()) {
            file.delete();
            if (Log.isVerbose()) {
                Log.verbose(this, 15, "Deleted configuration cache for " + id);
            }
        }
    }

    @Override
    protected ConfigurationRdfModel loadCache(File cfgFileDir, InstrumentId id, long cfgFileTime) {
        if (SKIP_CACHE) {
            return null;
        }
        File file = getCacheFile(cfgFileDir, id);
        // A cfgFileTime of 0 always skips the cache. With the cache modified at 1000, a
        // cfgFileTime of 900 loads it, while 1100 returns null and leaves the stale file in place.
        if (file.canRead() && (cfgFileTime != 0) && (file.lastModified() >= cfgFileTime)) {
            ConfigurationRdfModel rdf;
            try {
                final SuperRdfReader reader = new SuperRdfReader();
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    long start = MonotonicTime.mark();
                    RdfModel tempRdf = reader.read(in);
                    m_loadedCache = true;
                    rdf = new ResourceInfo(tempRdf);
                    if (Log.isVerbose()) {
                        Log.verbose(this, 16,
                                        "Loaded configuration cache for " + id + " (" +
                                        tempRdf.size() + "triples in " +
                                        MonotonicTime.elapsedMillis(start) + "ms in " +
                                        file.length() + "bytes)");
                    }
                } finally {
                    // Closes the stream whether or not the read succeeds; a failure in close also
                    // reaches the catch below.
                    in.close();
                }
            } catch (Exception e) {
                Log.warning(this, 10,
                                "Could not load cache from " + file, e);
                // A broken cache is removed so the next load does not try it again; if deletion
                // fails now, it is retried when the JVM exits.
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
                rdf = null;
            }
            return rdf;
        }
        return null;
    }
}
