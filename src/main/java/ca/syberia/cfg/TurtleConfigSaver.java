/*
 * Saves configuration triples to a Turtle file and loads them back, using a directory and file
 * name fixed at construction that default to config/config.ttl. The write method creates the
 * directory if needed, replaces the file with the serialized bundle, and rethrows any failure as a
 * plain Exception after logging it. The read method parses the file into a bundle, or returns null
 * when no file exists. Both go through getFile, so they always address the same path.
 */
package ca.syberia.cfg;

import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TurtleConfigSaver extends AbstractConfigSaver {

    private static final String DEFAULT_DIRECTORY = "config";
    private static final String DEFAULT_FILE_NAME = "config.ttl";

    private final String m_directory;
    private final String m_filename;

    public TurtleConfigSaver(boolean includeMetadata) {
        this(DEFAULT_DIRECTORY, DEFAULT_FILE_NAME, includeMetadata);
    }

    /**
     * @param dir directory holding the configuration file
     * @param filename name of the configuration file
     * @param includeMetadata whether metadata is included
     */
    public TurtleConfigSaver(String dir, String filename, boolean includeMetadata) {
        super(includeMetadata);
        m_directory = dir;
        m_filename = filename;
    }

    private String getFilename() {
        return m_filename;
    }

    private String getDirectory() {
        return m_directory;
    }

    /**
     * A new File is built on each call from directory and name, so a relative directory resolves
     * against the current working directory.
     */
    public File getFile() {
        return new File(getDirectory(), getFilename());
    }

    protected void write(TriplesBundle config) throws Exception {

        try {
            long start = System.currentTimeMillis();

            File dir = new File(getDirectory());
            // mkdirs also creates missing parent folders; if creation fails, the error appears
            // when the output stream is opened below.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Passing false truncates the file, so each save replaces the previous contents
            // instead of appending to them.
            FileOutputStream out = new FileOutputStream(getFile(), false);
            try {
                out.write(config.write(new TurtleWriter(false)));
                out.flush();
            } finally {
                // Closing in finally releases the file handle even when serialization throws.
                out.close();
            }

            if (Log.isDebug())
                Log.debug(this, 1, "Saved config to " + getFile().getAbsolutePath()
                        + " in " + (System.currentTimeMillis() - start) + "ms ("
                        + config.size() + "triples)");

        } catch (Exception e) {
            if (Log.isError())
                Log.error(this, 1, "Problem writing configuration to "
                        + getFile().getAbsolutePath(), e);

            // The cause is reduced to message text, so callers receive a generic Exception without
            // the original attached.
            throw new Exception(
                    "Problem writing configuration to file because: " + e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see ca.syberia.cfg.AbstractConfigSaver#read()
     */
    protected TriplesBundle read() throws IOException {
        if (getFile().exists()) {

            long start = 0;
            // start stays 0 when debug logging is off and is read only inside the matching debug
            // check below.
            if (Log.isDebug()) {
                start = System.currentTimeMillis();
            }

            FileInputStream stream = new FileInputStream(getFile());
            TriplesBundle data;
            try {
                data = new TurtleReader().read(stream);
            } finally {
                stream.close();
            }

            if (Log.isDebug())
                Log.debug(this, 1, "Loading Config took "
                        + (System.currentTimeMillis() - start) + "ms ("
                        + data.getTriples().size() + " triples)");

            return data;
        } else {
            // A missing file is not treated as an error; null tells the caller there is nothing to
            // load.
            Log.info(this, 3, "No configuration file found.");
            return null;
        }
    }
}
