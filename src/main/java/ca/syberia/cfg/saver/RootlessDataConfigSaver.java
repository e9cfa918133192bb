package ca.syberia.cfg.saver;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The same as {@link DefaultConfigSaver} except that data triples are stored in the file
 * without the full instrument prefix. This allows configuration files from other
 * instruments to be used as the current configuration for a new instrument.
 *
 */
public class RootlessDataConfigSaver extends DefaultConfigSaver {

    /**
     * Creates the saver and the files, with the given names in the given directory. The
     * given filename is appended with ".brdf" for binary configuration and ".ttl" for
     * Turtle configuration.
     * 
     * @param directory The directory to use.
     * @param filename The base filename to use.
     */
    public RootlessDataConfigSaver(File directory,String filename) {
        super(directory,filename);
    }
    
    /**
     * @see ca.syberia.cfg.saver.DefaultConfigSaver#getDataTriples(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
     */
    @Override
    protected Collection<Triple> getDataTriples(
            ConfigurationRdfModelReadOnly rdf) {
        Collection<Triple> dataTriples = super.getDataTriples(rdf);
        Collection<Triple> result = new ArrayList<Triple>(dataTriples.size());
        for (Triple triple : dataTriples)
            result.add(triple.unprefix(MyInstrumentId.get()));
        return result;
    }

    /**
     * @see ca.syberia.cfg.saver.DefaultConfigSaver#readData()
     */
    @Override
    protected Collection<Triple> readData() throws IOException {
        Collection<Triple> data = super.readData();
        if (data == null)
            return null;
        Collection<Triple> result = new ArrayList<Triple>(data.size());
        for (Triple triple : data)
            result.add(TripleFactory.prefixed(MyInstrumentId.get(), triple));
        return result;
    }
}
