package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ResourceInfoReadOnly;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.brdf.BinaryRdfReader;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Saves user name-value pairs with related lower-level configuration information. The
 * files are placed in the directory given to the constructor.
 *
 */
public class DefaultConfigSaver extends AbstractConfigSaver {
    static final String META_SUFFIX = "-meta";

    private final File m_dataBrdfFile;
    private final File m_dataTurtleFile;
    private final File m_metadataFile;
    
    private volatile Map<NmxField,NmxField> m_data;

    public DefaultConfigSaver() {
        this(ConfigSaver.DEFAULT_DIRECTORY,DEFAULT_FILE_NAME);
    }

    /**
     * Creates the saver and the files, with the given names, in the given directory.
     * The given filename is appended ".brdf" for binary configuration and ".ttl" for
     * the Turtle version.
     * 
     * @param directory The directory holding the files.
     * @param filename The base filename to use.
     */
    public DefaultConfigSaver(File directory,String filename) {
        super(directory);
        m_dataBrdfFile = new File(directory,filename + ".brdf");
        m_dataTurtleFile = new File(directory,filename + ".ttl");
        m_metadataFile = new File(directory,filename + META_SUFFIX + ".brdf");
    }
    
    /**
     * The last modified time in milliseconds of the data file that was more recently
     * modified, or 0 if the binary data file does not exist.
     * 
     * @return The last modified time, in milliseconds.
     */
    @Override
    public long getLastModifiedMillis() { 
        if (m_dataBrdfFile.exists())
            return m_dataTurtleFile.exists()
                    ? Math.max(m_dataBrdfFile.lastModified(),
                            m_dataTurtleFile.lastModified())
                    : m_dataBrdfFile.lastModified();
        else
            return 0L;
    }

    /**
     * @see ca.syberia.cfg.saver.ConfigSaver#isLoadable()
     */
    @Override
    public boolean isLoadable() {
        if (shouldLoadPreviousInstead()) {
            movePreviousToCurrentIfExists();
            return !shouldLoadPreviousInstead();   // see if we can now load previous
        }
        else
            return true;    // should load data files, not previous
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.saver.ConfigSaver#clear()
     */
    @Override
    public void clear() {
        synchronized(getMutex()) {
            m_data = null;
        }
    }

    /**
     * @see ca.syberia.cfg.saver.ConfigSaver#loadData()
     */
    @Override
    public final Map<NmxField,NmxField> loadData() throws IOException {
        synchronized(getMutex()) {
            if (m_data == null) {
                if (isLoadable()) {
                    Collection<Triple> data = readData();
                    if (data != null) {
                        m_data = buildDataMap(data,data.size());
                        return m_data;
                    }
                }
                    
                return Collections.emptyMap();
            }
            else
                return m_data;
        }
    }

    /**
     * @see ca.syberia.cfg.saver.ConfigSaver#loadMetadata()
     */
    @Override
    public final ConfigurationRdfModelReadOnly loadMetadata()
           throws IOException {
        synchronized (getMutex()) {
            if (isLoadable()) {
                RdfModelReadOnly model = readMetadata();
                if (model != null)
                    return new ResourceInfoReadOnly(model);
            }
            return new ResourceInfoReadOnly(TriplesBundle.EMPTY_BUNDLE);
        }
    }

    /**
     * @see ca.syberia.cfg.saver.ConfigSaver#save(ca.syberia.cfg.ConfigurationRdfModelReadOnly, ca.syberia.cfg.ConfigResponseList)
     */
    @Override
    public Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf,
            ConfigResponseList responses) {
        try {
            FileHelper.deleteFile(new File(getDirectory(),PREVIOUS_DIRECTORY));
            BinaryRdfWriter brdfWriter = new BinaryRdfWriter();
            write(rdf.getMetadataAsCollection(),m_metadataFile,brdfWriter);
            Collection<Triple> dataTriples = getDataTriples(rdf);
            write(dataTriples,m_dataTurtleFile,new TurtleWriter(false));
            write(dataTriples,m_dataBrdfFile,brdfWriter);
            return rdf.getSubjects();
        }
        catch (IOException e) {
            ConfigResponse error = new ConfigResponse(
                    ConfigResponse.MessageType.ERROR,
                    ConfigResponse.ActivityType.COMMIT,
                    null,
                    "Could not commit",
                    e.getMessage());
            responses.add(error);
            return Collections.emptyList();
        }
    }
    
    /**
     * Gets the triples to save.
     * 
     * @param rdf The RDF to save to file.
     * @return The data triples.
     */
    protected Collection<Triple> getDataTriples(ConfigurationRdfModelReadOnly rdf) {
        return rdf.getDataAsCollection();
    }
    
    private RdfModelReadOnly readMetadata() throws IOException {
        if (isLoadable())
            return read(new TripleReader<RdfModelReadOnly>() {                
                    @Override
                    public RdfModelReadOnly read(InputStream stream) throws IOException {
                        return new BinaryRdfReader(stream).getTriples();
                    }
                },
                m_metadataFile,
                true);
        else
            return TriplesBundle.EMPTY_BUNDLE;
    }
                       
    /**
     * Reads the data triples. The Turtle file is used if it is valid and newer than the
     * binary file, or if the binary file is not valid; otherwise the binary file is used.
     * 
     * @return The data triples, or null if no file could be read.
     * @throws IOException On error reading the file/streams.
     */
    protected Collection<Triple> readData() throws IOException {
        File file = m_dataBrdfFile;
        final RdfReader reader;
        if (isDataFileValid(m_dataTurtleFile)) {            
            long turtleFileTime = m_dataTurtleFile.lastModified();
            long brdfFileTime = m_dataBrdfFile.lastModified();
            if (turtleFileTime > brdfFileTime || !isDataFileValid(m_dataBrdfFile)) {
                file = m_dataTurtleFile;
                reader = new TurtleReader();
            }
            else
                reader = new BinaryRdfReader();             
        }
        else            
            reader = new BinaryRdfReader();
        
        return read(new TripleReader<Collection<Triple>>() {
                        @Override
                        public Collection<Triple> read(InputStream stream) throws IOException {
                            return reader.readTriples(stream);
                        }                    
                    },
                    file,
                    true);
    }
    
    private <T extends Iterable<Triple>> T read(TripleReader<T> tripleReader,File file,boolean allowPrevious) throws IOException {
        T rdf = null;
        if (file.canRead()) {
            ProgressMonitor monitor = new ProgressMonitor("Loading user configuration from " + file);
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                rdf = tripleReader.read(stream);
            }
            catch (Exception e) {
                Log.warning(this,17,"Could not load user configuration" +
                        (allowPrevious ? " -- trying previous" : ""),e);
                // retries once with the previous configuration if that option was not turned off in the method args
                if (allowPrevious) {
                    movePreviousToCurrentIfExists();
                    return read(tripleReader,file,false);
                }
            }
            finally {
                if (stream != null)
                    stream.close();
                monitor.setDone(this);
            }
        }
        else
            Log.info(this,3,"No valid configuration files found");
        return rdf;
    }
    
    private boolean shouldLoadPreviousInstead() {
        boolean brdfExists = m_dataBrdfFile.exists();
        boolean turtleExists = m_dataTurtleFile.exists();
        return (brdfExists || turtleExists || m_metadataFile.exists()) &&
                 (brdfExists && (!m_dataBrdfFile.canRead() || m_dataBrdfFile.length() < 1) ||
                 turtleExists && (!m_dataTurtleFile.canRead() || m_dataTurtleFile.length() < 1));
    }

    private boolean isDataFileValid(File file) {
        return file.exists() &&
               file.canRead() &&
               file.length() > 0;
    }

    private void movePreviousToCurrentIfExists() {
        Log.info(this,14,"Using previous configuration because existing configuration is corrupted");
        FileHelper.deleteFile(new File(getDirectory(),CORRUPTED_DIRECTORY));
        copyFileToCorrupted(m_dataTurtleFile);
        copyFileToCorrupted(m_dataBrdfFile);
        copyFileToCorrupted(m_metadataFile);
        
        if (isPreviousDirectoryExists()) {
            File previousDirectory = getPreviousDirectory();
            moveFile(new File(previousDirectory,m_dataTurtleFile.getName()),getDirectory());
            moveFile(new File(previousDirectory,m_dataBrdfFile.getName()),getDirectory());
            moveFile(new File(previousDirectory,m_metadataFile.getName()),getDirectory());
        }
        else
            Log.info(this,13,"No previous configurations to load");
    }

    public boolean delete() {
        boolean result = true;
        File[] files = getDirectory().listFiles();
        if (files == null)
            return false;
        for (File file : files)
            result &= file.delete();
        return result;
    }

    private interface TripleReader<T extends Iterable<Triple>> {
        T read(InputStream stream) throws IOException;
    }
}
