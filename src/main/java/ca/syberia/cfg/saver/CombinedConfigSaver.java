/*
 * Keeps a configuration's data and metadata together in one RDF file, named from a base name plus
 * the extension for the media type. load reads the file once under the mutex and caches the model
 * until clear drops it, and loadData and loadMetadata split that model into value triples and
 * metadata. When the file is empty, unreadable or fails to parse, it is copied to .corrupted and
 * the copy kept in .previous by the inherited write is moved back in its place.
 */
package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceInfoReadOnly;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Allows saving, loading of configuration information, data and metadata together, using a single file.
 */

@ThreadSafe
public class CombinedConfigSaver extends AbstractConfigSaver
{
    private final File m_configFile;
    private final String m_mediaType;
    @GuardedBy("getMutex()")
    private ConfigurationRdfModel m_config;

    public CombinedConfigSaver(File directory, String filename, NmxField mediaType)
    {
        super(directory);
        m_mediaType = mediaType.toString();
        m_configFile = new File(directory, filename + RdfReaderWriterFactory.getFileExtension(m_mediaType));
    }

    /**
     * A missing file does not count as bad here; only an existing file that cannot be read or has
     * zero bytes calls for the previous copy.
     */
    private boolean shouldLoadPreviousInstead() {
        return m_configFile.exists() && (!m_configFile.canRead() || m_configFile.length() < 1);
    }

    private void movePreviousToCurrentIfExists() {
        // The .corrupted entry is deleted before the current bad file is copied into it.
        FileHelper.deleteFile(new File(getDirectory(), CORRUPTED_DIRECTORY));

        copyFileToCorrupted(m_configFile);

        File previousDirectory = new File(m_configFile.getParentFile(), PREVIOUS_DIRECTORY);
        if (previousDirectory.exists()) {
            // The backup is moved into the saver's directory under the same name, taking the
            // current file's place; if .previous exists but holds no such file, the move only logs
            // a failure.
            moveFile(new File(previousDirectory, m_configFile.getName()), getDirectory());

        } else {
            Log.info(this, 13, "No previous configurations to load");
        }
    }

    private RdfModel readConfiguration(RdfModel rdf) throws IOException {
        FileInputStream stream = new FileInputStream(m_configFile);
        return read(rdf, stream, getConfigReader());
    }

    private RdfReader getConfigReader() {
        return RdfReaderWriterFactory.getReader(m_mediaType);
    }

    /**
     * Returns the parsed model, or null when no usable file exists. On a parse error with
     * allowPrevious true, it restores the previous copy and retries once with allowPrevious false,
     * so the recursion stops after one retry and a second failure falls through to return null.
     */
    private RdfModel read(boolean allowPrevious) throws IOException
    {
        if (allowPrevious && shouldLoadPreviousInstead()) {
            movePreviousToCurrentIfExists();
        }

        if (m_configFile.canRead()) {

            if (m_configFile.length() >= 1) {

                try {
                    ProgressMonitor monitor = new ProgressMonitor("Loading user configuration");

                    RdfModel rdf = readConfiguration(null);

                    int numTotal = rdf.size();

                    monitor.setDone(this, Log.DEBUG, "Done loading configuration data (" + numTotal + " triples)");

                    if (Log.isDebug()) {
                        Log.debug(this, 1, "Loaded " + numTotal + " user configuration triples");
                    }

                    return rdf;
                } catch (Exception e) {
                    Log.warning(this, 17, "Could not load user configuration" + (allowPrevious ? " -- trying previous" : ""), e);

                    if (allowPrevious) {
                        movePreviousToCurrentIfExists();
                        return read(false);
                    }
                }
            } else {
                Log.warning(this, 4, "Data file exists, but is " + m_configFile.length() + " bytes");
            }
        }

        Log.info(this, 3, "No valid configuration files found");
        return null;
    }

    public Map<NmxField, NmxField> loadData() throws IOException
    {
        ConfigurationRdfModelReadOnly model = load();
        // With no stored config the result is an empty map; otherwise the data triples must all be
        // value triples, or buildDataMap throws.
        if (model.isEmpty()) {
            return Collections.emptyMap();
        }

        Collection<Triple> triples = model.getDataAsCollection();
        return buildDataMap(triples, triples.size());
    }

    /**
     * Loads up metadata (which is not part of the Map returned by loadData), if any is available.
     *
     * @return a model holding only the metadata triples, or the empty model if no config is available
     */
    public ConfigurationRdfModelReadOnly loadMetadata() throws IOException
    {
        ConfigurationRdfModelReadOnly model = load();
        if (model.isEmpty()) {
            return model;
        }
        return new ResourceInfoReadOnly(model.getMetadataTriples());
    }

    private ConfigurationRdfModelReadOnly load() throws IOException
    {
        synchronized (getMutex()) {
            // Only a successful read is cached; when nothing loads, an empty model is returned
            // uncached, so the next call tries the file again.
            if (m_config == null) {

                if (isLoadable()) {

                    RdfModel model = read(true);
                    if (model != null) {
                        m_config = new ResourceInfo(model);
                        return m_config;
                    }
                }

                return new ResourceInfo(TriplesBundle.EMPTY_BUNDLE);
                
            } else {
                return m_config;
            }
        }
    }

    public Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses)
    {
        try {
            write(rdf, m_configFile, getConfigWriter());
            // Only the file is written, and the model cached by load stays as it was until clear
            // is called.
            return rdf.getSubjects();
        } catch (IOException e) {
            // An IOException becomes a single ERROR response for the commit activity plus an empty
            // subject list, instead of being thrown.
            ConfigResponse error = new ConfigResponse(ConfigResponse.MessageType.ERROR,
                                  ConfigResponse.ActivityType.COMMIT, null, "", "Could not commit");

            responses.add(error);
            return Collections.emptyList();
        }
    }

    public void clear()
    {
        synchronized (getMutex()) {
            m_config = null;
        }
    }

    public long getLastModifiedMillis()
    {
        // Returns 0 when there is no file yet.
        return m_configFile.exists() ? m_configFile.lastModified() : 0;
    }

    public boolean isLoadable()
    {
        // This check can change files: a bad current file is swapped for the previous copy, and
        // the result says whether the replacement is usable. A missing file counts as loadable.
        if (shouldLoadPreviousInstead()) {
            movePreviousToCurrentIfExists();
            return ! shouldLoadPreviousInstead();
        }
        return true;
    }

    private RdfWriter getConfigWriter() {
        return RdfReaderWriterFactory.getWriter(m_mediaType);
    }

}
