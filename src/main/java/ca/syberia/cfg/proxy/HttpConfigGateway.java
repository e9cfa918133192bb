/*
 * Talks to a remote configuration service over HTTP through five RDF clients, one per endpoint
 * (data, metadata, propose, accept, commit), each made by the factory from the host with the
 * endpoint path appended. Reads go through doGet, which sets the URI base, sends a GET and loads
 * the RDF body into a model. The three write steps POST, then turn the reply into ConfigResponse
 * entries through processPostResponse. Each request ends its client in a finally block, and the
 * boolean that propose, accept and commit return is only the HTTP success check of their own
 * client.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigGateway;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponse.ActivityType;
import ca.syberia.cfg.ConfigResponse.MessageType;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.RdfHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Collection;

public class HttpConfigGateway implements ConfigGateway {

    private static final String FOR = " for ";
    /**
     * Endpoint paths are relative and get appended to the host by getUrl.
     */
    private static final String COMMIT_URL = "config/commit";
    private static final String ACCEPT_URL = "config/accept";
    private static final String PROPOSE_URL = "config/propose";
    private static final String METADATA_URL = "config/metadata";
    private static final String DATA_URL = "config/data";

    /**
     * One client per endpoint; each keeps the state of its last response, which is read back after
     * the call by isResultOK and processPostResponse.
     */
    private final RdfHttpClient m_dataClient;
    private final RdfHttpClient m_metadataClient;
    private final RdfHttpClient m_proposeClient;
    private final RdfHttpClient m_acceptClient;
    private final RdfHttpClient m_commitClient;
    private final String m_baseUrl;
    private final String m_name;
    private final String m_uriBase;

    public HttpConfigGateway(String name, String host, String uriBase) throws MalformedURLException {
        this(name, host, uriBase, new HttpConfigDefaultClientFactory());
    }

    public HttpConfigGateway(String name, String host, String uriBase, HttpConfigClientFactory factory) throws MalformedURLException {
        // The full constructor takes baseUrl before name, so the order is swapped here and host
        // ends up in m_baseUrl; any of the five getClient calls may throw MalformedURLException.
        this(host, 
                name,
                uriBase,
                factory.getClient(name, getUrl(host, DATA_URL)),
                factory.getClient(name, getUrl(host, METADATA_URL)),
                factory.getClient(name, getUrl(host, PROPOSE_URL)),
                factory.getClient(name, getUrl(host, ACCEPT_URL)),
                factory.getClient(name, getUrl(host, COMMIT_URL))
                );
    }

    /**
     * All five clients must be non-null, because initClients calls a method on each one during
     * construction.
     */
    public HttpConfigGateway(String baseUrl, String name, String uriBase, 
            RdfHttpClient dataClient, RdfHttpClient metadataClient, 
            RdfHttpClient proposeClient, RdfHttpClient acceptClient,
            RdfHttpClient commitClient) {
        m_name = name;
        m_uriBase = uriBase;
        m_dataClient = dataClient;
        m_metadataClient = metadataClient;
        m_proposeClient = proposeClient;
        m_acceptClient = acceptClient;
        m_commitClient = commitClient;
        m_baseUrl = baseUrl;
        // Runs last, after every field is set; because initClients is protected, a subclass
        // override runs before that subclass's own fields are assigned.
        initClients();
    }

    public String getBaseUrl() {
        return m_baseUrl;
    }

    @Override
    public NmxRdfModel getData() throws IOException {
        return doGet(m_dataClient, "data");
    }

    @Override
    public NmxRdfModel getMetadata() throws IOException {
        return doGet(m_metadataClient, "metadata");
    }

    /**
     * Shared by getData and getMetadata, where the label only shapes log and error text. A non-OK
     * status or an empty body becomes an IOException carrying the status code and the body
     * flattened to one line.
     */
    private NmxRdfModel doGet(RdfHttpClient client, String label) throws IOException {
        try {

            if (Log.isDebug()) {
                Log.debug(this, 873, "Getting fresh " + label + " for " + m_name);
            }
            // The base is client state, so it is set again before every request.
            client.setBase(getUriBase());
            client.get();
            // Both tests are needed: an OK status with no body is rejected too, because there
            // would be nothing to load.
            if (!client.isResultOK() || !client.hasContent()) {
                throw new IOException("Could not get " + label + " for " + m_name + " because status is " + client.getResponseCode() + " (" + Log.makeSingleLineMessage(client.getResponseBodyAsString()));
            }
            ProgressMonitor monitor = new ProgressMonitor("Getting " + label + " for " + m_name);
            NmxRdfModel responseTriples = RdfModelFactory.loadNmxRdfModel(client.getResponseRdf());
            
            if (Log.isDebug()) {
                Log.debug(this, 304, "Done Parsing " + label + " response from " + getUriBase() +':' + m_name + " with " + responseTriples.size() + " triples");
            }
            monitor.setDone(this);
            return responseTriples;
        } finally {
            // Runs on success and on the IOException above, so the client is always ended before
            // it is reused.
            client.end();
        }

    }

    @Override
    public boolean propose(RdfModelReadOnly proposal, ConfigResponseList responses) throws IOException {
        // The whole proposal is serialized to Turtle, so this happens only when both switches are
        // on.
        if (ResourceOwnerProxy.s_extremeLogging && Log.isDebug()) {
            // SUPPRESS CHECKSTYLE MagicNumber
            TurtleWriter tw = new TurtleWriter(false);
            // new String(byte[]) decodes with the platform default charset.
            String turtle = new String(tw.write(proposal));
            Log.debug(this, 600, "Proposing: " + turtle);
        }

        try {
            m_proposeClient.setBase(getUriBase());
            m_proposeClient.post(proposal);
            processPostResponse(m_proposeClient, ActivityType.PROPOSE, responses);
            // Reflects only the HTTP status; detailed messages, including errors, were already
            // added to responses.
            return m_proposeClient.isResultOK();
        } finally {
            m_proposeClient.end();
        }
    }

    @Override
    public boolean accept(ConfigResponseList responses) throws IOException {
        Log.debug(this, 601, "Accepting");
        try {
            m_acceptClient.setBase(getUriBase());
            m_acceptClient.post();
            processPostResponse(m_acceptClient, ActivityType.ACCEPT, responses);
            if (ResourceOwnerProxy.s_extremeLogging && Log.isDebug()) {
                // SUPPRESS CHECKSTYLE MagicNumber
                TurtleWriter tw = new TurtleWriter(false);
                // Logs the local configuration from ConfigServiceFinder, not anything fetched from
                // the remote side.
                String turtle = new String(tw.write(ConfigServiceFinder.get().getRdf()));
                Log.debug(this, 602, "Instrument configuration after accepting: " + turtle);
            }
            return m_acceptClient.isResultOK();
        } finally {
            m_acceptClient.end();
        }
    }

    @Override
    public boolean commit(ConfigResponseList responses) throws IOException {
        Log.debug(this, 603, "Committing");
        try {
            m_commitClient.setBase(getUriBase());
            m_commitClient.post();
            processPostResponse(m_commitClient, ActivityType.COMMIT, responses);
            if (ResourceOwnerProxy.s_extremeLogging && Log.isDebug()) {
                // SUPPRESS CHECKSTYLE MagicNumber
                TurtleWriter tw = new TurtleWriter(false);
                // getData() sends a separate GET on the data client, and its IOException escapes
                // commit even after the POST succeeded.
                String turtle = new String(tw.write(getData()));
                Log.debug(this, 604, "ARM configuration data after committing: " + turtle);
            }
            return m_commitClient.isResultOK();
        }finally {
            m_commitClient.end();
        }
    }

    /**
     * An OK status with an empty body adds nothing. An error status with an empty body adds one
     * ERROR built from the status line, for example "500 Internal Server Error". A 503 adds its
     * body as plain text. Any other body is parsed as RDF into ConfigResponse entries, and if
     * parsing throws, the body is turned into error messages instead.
     */
    private void processPostResponse(RdfHttpClient client, ActivityType action, ConfigResponseList responses) {
        if (client == null) {
            return;
        }
        boolean emptyMessage = !client.hasContent();
        if (client.isResultOK() && emptyMessage) {
            return; // all is good
        } else if (!client.isResultOK() && emptyMessage) {
            // this is kind of bad, should not get an error response without a content body
            // bad enough we need to communicate that to user
            ConfigResponse response = new ConfigResponse(MessageType.ERROR, action, NmxFieldFactory.loadResource(getUriBase()), m_name, Integer.toString(client.getResponseCode()) + ' ' + client.getResponseMessage());
            responses.add(response);
            Log.error(this, 82, response.toString());
            return;
        }

        // Fixed from the status before parsing; the fallback after the try checks
        // responses.size(), which also counts entries the caller added earlier, so a list that
        // arrives non-empty skips it.
        boolean foundError = !client.isResultOK();
        try {
            if (client.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                // a 503 body is treated as plain text, not RDF
                addErrorMessageWithStringBody(responses, client, action);
                return;
            }
            RdfModelReadOnly triples = client.getResponseRdf();
            // Returning here also skips the fallback below, so an error status whose body yields
            // no model adds no message.
            if (triples == null) {
                // some messages have no body, just a status code
                return;
            }
            Collection<ConfigResponse> newResponses = ConfigResponse.parseResponses(triples, action, m_name);
            for (ConfigResponse response : newResponses) {
                responses.add(response);
            }
        } catch (IOException e) {
            // A parse failure is logged and then answered with the body-based messages, so the
            // caller still gets an ERROR entry.
            Log.error(this, 3, "Could not parse response from " + m_name, e);
            // unable to parse the body. Just send back error message.
            addErrorMessageWithBody(responses, client, action);
        }
        // should have found at least one error message but did not
        if (foundError && (responses.size() == 0)) {
            // We need to construct a message from the HTTP body as it 
            // was in some format other than RDF - most likely plain text returned.
            addErrorMessageWithBody(responses, client, action);
        }
    }

    /**
     * Each triple of the body becomes one ERROR whose subject and text are the triple's subject
     * and object; a second parse failure falls back to the raw string.
     */
    private void addErrorMessageWithBody(ConfigResponseList messages, RdfHttpClient client, ActivityType action) {
        try {
            if (client.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                addErrorMessageWithStringBody(messages, client, action);
                // a 503 body is treated as plain text, not RDF
            } else {
                RdfModelReadOnly responseRdf = client.getResponseRdf();
                for (Triple triple : responseRdf) {
                    messages.add(new ConfigResponse(MessageType.ERROR, action, triple.getSubjectField(), m_name, triple.getObject()));
                }
            }
        } catch (IOException e) {
            // just treat it like a string
           addErrorMessageWithStringBody(messages, client, action);
        }
    }

    private void addErrorMessageWithStringBody(ConfigResponseList messages, RdfHttpClient client, ActivityType action) {
        // A null body adds nothing, so the list may stay empty.
        String resultString = client.getResponseBodyAsString();
        if (resultString != null) {
            // The message is attached to the gateway's URI base as a resource, since a plain-text
            // body names no subject.
            ConfigResponse response = new ConfigResponse(MessageType.ERROR, action, NmxFieldFactory.loadResource(getUriBase()), m_name, resultString);
            messages.add(response);
        }
    }

    private String getUriBase() {
        return m_uriBase;
    }

    /**
     * Initialize the RDF HTTP client
     */
    protected void initClients() {
        // Every client is switched to HTTP/1.0 before first use, in the same order the fields are
        // declared.
        initClient(m_dataClient);
        initClient(m_metadataClient);
        initClient(m_proposeClient);
        initClient(m_acceptClient);
        initClient(m_commitClient);
    }

    private void initClient(RdfHttpClient client) {
        client.setUseHTTPOneDotZero();
    }

    private static String getUrl(String host, String url) {
        return host + url;
    }

}
