package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;

import java.io.File;
import java.io.IOException;

/**
 * A file system based configuration saver and loader.
 *
 */
public interface ConfigSaver extends ConfigValueSaver
{
    /**
     * A relative path, so it resolves against the process working directory.
     */
    File DEFAULT_DIRECTORY = new File("config");

    /**
     * Returns true if the current data can be safely loaded, e.g., primary and backup are not corrupted.
     * May request some remedial repair if necessary.
     * @return true - loadable, false - unloadable and you shouldn't try, you'll fail
     */
    boolean isLoadable();

    /**
     * Loads up metadata (which is not part of the Map returned by loadData), if any is available.
     *
     * @return a model holding the metadata, empty if no config is available
     */
    ConfigurationRdfModelReadOnly loadMetadata() throws IOException;

    File getDirectory();

    /**
     * Drops any cached config so the next load reads storage again.
     */
    void clear();

    /**
     * Returns 0 when nothing has been saved.
     */
    long getLastModifiedMillis();
}
