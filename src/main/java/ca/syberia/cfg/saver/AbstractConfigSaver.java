/*
 * Shared file handling for savers that keep configuration as RDF files under one directory. Before
 * a file is overwritten it is copied into a .previous subdirectory, so the last saved version
 * stays available, and a .corrupted subdirectory can receive copies of bad files. Reading and
 * writing go through a supplied RdfReader or RdfWriter, and subclasses guard their own state with
 * the lock returned by getMutex.
 */
package ca.syberia.cfg.saver;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConfigSaver implements ConfigSaver
{
    private static final String TO = " to ";
    public static final String DEFAULT_FILE_NAME = "config";
    protected static final String PREVIOUS_DIRECTORY = ".previous";
    protected static final String CORRUPTED_DIRECTORY = ".corrupted";
    private final Object m_mutex = new Object();

    private final File m_directory;

    public AbstractConfigSaver(File directory) {
        m_directory = directory;
    }

    public final File getDirectory()
    {
         return m_directory;
    }

    /** Used for synchronizing instance variables in inheriting classes, NOT just method calls. */
    protected final Object getMutex() {
        return m_mutex;
    }

    /**
     * Turns value triples into a subject-to-object map, where size only sets the initial capacity.
     * A triple whose predicate is not RDF_VALUE aborts with IllegalArgumentException, and when two
     * triples share a subject the later one replaces the earlier.
     */
    protected final Map<NmxField, NmxField> buildDataMap(Iterable<Triple> triples, int size) {
        Map<NmxField, NmxField> data = new HashMap<NmxField, NmxField>(size);

        for (Triple triple : triples) {
            if (! triple.getPredicateField().equals(PredefinedTokens.RDF_VALUE)) {
                throw new IllegalArgumentException("Cannot add triple to data: " + triple);
            }

            data.put(triple.getSubjectField(), triple.getObjectField());
        }

        return data;
    }

    protected void copyFileToPrevious(File file) {
        copyFile(file, new File(getDirectory(), PREVIOUS_DIRECTORY));
    }

    protected void copyFileToCorrupted(File file) {
        copyFile(file, new File(getDirectory(), CORRUPTED_DIRECTORY));
    }

    /**
     * Copies the file under its own name into the destination directory. A missing source only
     * logs a warning, and copy errors are logged rather than thrown, so callers cannot tell
     * whether the copy happened.
     */
    private void copyFile(File file, File destinationDirectory) {

        if (! file.exists()) {
            Log.warning(this, 79, file + " does not exist, so cannot copy to " + destinationDirectory);
            return;
        }

        if (! destinationDirectory.exists()) {
            // mkdir creates only one directory level; if the parent is missing, the copy that
            // follows fails and is only logged.
            destinationDirectory.mkdir();
        }

        File destination = new File(destinationDirectory, file.getName());

        try {
            FileHelper.copyFile(file, destination);
            if (Log.isDebug()) {
                Log.debug(this, 12, "Copied " + file + TO + destination);
            }
        } catch (Exception e) {
            Log.warning(this, 11, "Could not copy " + file + TO + destination, e);
        }
    }

    /**
     * Unlike copyFile, the source is not checked first, so a missing file shows up only as a
     * logged failure from the move.
     */
    protected void moveFile(File file, File destinationDirectory) {
        if (! destinationDirectory.exists()) {
            destinationDirectory.mkdir();
        }

        File destination = new File(destinationDirectory, file.getName());

        try {
            FileHelper.moveFile(file, destination);
            if (Log.isDebug()) {
                Log.debug(this, 15, "Moved " + file + TO + destination);
            }
        } catch (Exception e) {
            Log.warning(this, 14, "Could not move " + file + TO + destination, e);
        }
    }

    /**
     * With a null model the parsed one is returned as is; otherwise its triples are added to the
     * given model and that model is returned. The stream is closed even when parsing fails.
     */
    protected RdfModel read(RdfModel rdf, InputStream stream, RdfReader rdfReader) throws IOException
    {
        try {
            RdfModel triples = rdfReader.read(stream);
            if (rdf == null) {
                rdf = triples;
            } else {
                rdf.addTriples(triples.getTriples());
            }
        } finally {
            stream.close();
        }
        return rdf;
    }

    protected void write(Collection<Triple> config, File file, RdfWriter writer) throws IOException {
        write(new LightWeightTriplesBundle(config), file, writer);
    }

    protected void write(RdfModelReadOnly config, File file, RdfWriter writer) throws IOException
    {
        try {
            // The file about to be overwritten is backed up to .previous first, and this is the
            // copy that CombinedConfigSaver restores from.
            if (file.exists()) {
                copyFileToPrevious(file);
            }

            ProgressMonitor monitor = new ProgressMonitor("Saving  user configuration " + file);

            File dir = getDirectory();
            if (! dir.exists()) dir.mkdirs();

            FileOutputStream out = new FileOutputStream(file, false);
            try {
                out.write(config.write(writer));
            } finally {
                out.close();
            }

            monitor.setDone(this, Log.VERBOSE, config.size() + "triples");
        } catch (IOException e) {
            // Write errors are logged here and then rethrown to the caller.
            Log.error(this, 1, "Problem writing configuration to " + file.getAbsolutePath(), e);
            throw e;
        }

    }

    protected boolean isPreviousDirectoryExists() {
        return getPreviousDirectory().exists();
    }

    protected final File getPreviousDirectory() {
        return new File(getDirectory(), PREVIOUS_DIRECTORY);
    }

}
