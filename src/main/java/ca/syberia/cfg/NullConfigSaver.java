/*
 * ConfigSaver that keeps nothing: it reports the default directory and a zero modification time,
 * is always loadable, loads an empty data map, and its save ignores the model and returns an empty
 * list.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.field.NmxField;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class NullConfigSaver implements ConfigSaver {
    /**
     * The same ResourceInfo instance is returned by every loadMetadata call.
     */
    private final ResourceInfo m_resourceInfo = new ResourceInfo(0);

    @Override
    public File getDirectory() {
	return ConfigSaver.DEFAULT_DIRECTORY;
    }

    @Override
    public long getLastModifiedMillis() {
	return 0;
    }

    @Override
    public boolean isLoadable() {
	return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public Map<NmxField, NmxField> loadData() throws IOException {
	return Collections.emptyMap();
    }

    @Override
    public ConfigurationRdfModelReadOnly loadMetadata() throws IOException {
	return m_resourceInfo;
    }

    @Override
    public Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf,
	    ConfigResponseList response) {
	return Collections.emptyList();
    }

}
