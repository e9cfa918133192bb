package ca.syberia.cfg;

import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Gateway;

import java.io.IOException;

/**
 * A gateway to an instrument for configuration.  The interface also includes
 * {@link Gateway} methods for connection management.
 */
public interface ConfigGateway extends Gateway {

    /**
     * Returns the entire configuration of the instrument.
     *
     * @return the entire configuration data of the instrument
     */
    NmxRdfModel getData() throws IOException;

    /**
     * Returns all metadata for the instrument, without any configuration data.
     *
     * @return the entire configuration metadata of the instrument
     */
    NmxRdfModel getMetadata() throws IOException;

    /**
     * Proposes updates to the instrument.
     *
     * @param updates the updates to propose to the instrument
     * @param response errors while proposing are added to this list
     * @return true if the changes were successfully proposed
     * @throws IOException instrument communication problems or configuration
     * problem when proposing updates
     */
    boolean propose(RdfModelReadOnly updates, ConfigResponseList response) throws IOException;

    /**
     * Accepts proposed updates
     *
     * @param response errors while accepting are added to this list
     * @return true if the changes were successfully accepted
     * @throws IOException instrument communication problems or configuration
     * problem when accepting updates
     */
    boolean accept(ConfigResponseList response) throws IOException;

    /**
     * Commits accepted updates
     *
     * @param response errors while committing are added to this list
     * @return true if the changes were successfully committed
     * @throws IOException instrument communication problems or configuration
     * problem when committing updates
     */
    boolean commit(ConfigResponseList response) throws IOException;
}
