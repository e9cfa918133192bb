package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/** 
 * Saves and loads values from some storage.
 */
public interface ConfigValueSaver {
    /**
     * Loads the stored values.
     * 
     * @return keys are resources, value are value of the resource,
     * otherwise empty if no data
     */ 
    Map<NmxField,NmxField> loadData() throws IOException;

    /**
     * Saves all the triples.
     *
     * @param rdf model with all the data and metadata to save
     * @param responses list to which problems found while saving are added
     * @return the saved subjects, empty if saving failed
     */
    Collection<NmxField> save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses);
}
