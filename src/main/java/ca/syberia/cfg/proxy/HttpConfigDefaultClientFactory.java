package ca.syberia.cfg.proxy;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClient;
import ca.syberia.web.HttpRetryClient;
import ca.syberia.web.RdfHttpClient;
import ca.syberia.web.RdfHttpClientImpl;

import java.net.MalformedURLException;

/**
 * Default implementation for a client factory, returns simple HTTP client getting a binary RDF response
 */
public class HttpConfigDefaultClientFactory implements HttpConfigClientFactory {

    /** (non-Javadoc)
     * @see ca.syberia.cfg.proxy.HttpConfigClientFactory#getClient(java.lang.String, java.lang.String)
     */
    @Override
    public final RdfHttpClient getClient(String name, String url) throws MalformedURLException {
        // The order is fixed because getClient is final: a base client, wrapped in a retry client,
        // wrapped in an RDF client. Subclasses can replace only the base client or the RDF
        // wrapper.
        HttpRetryClient retryClient = new HttpRetryClient(getBaseClient(url));
        // The remote name is set on the retry client, beneath the RDF wrapper.
        retryClient.setRemoteEnglishName(name);
        return createRdfHttpClient(retryClient);
    }

    /**
     * Factory method to create the RDF client
     * @param retryClient the actual HTTP client used
     * @return a usable HTTP client
     */
    protected RdfHttpClient createRdfHttpClient(HttpRetryClient retryClient) {
        // Asks for binary RDF (TYPE_BRDF) responses.
        return new RdfHttpClientImpl(retryClient, RdfHttpClient.TYPE_BRDF, null);
    }

    /** 
     * Factory method to create the base client
     * @param url the URL of the base
     * @return new base instance.
     * @throws MalformedURLException on bad input
     */
    protected GenericHttpClient getBaseClient(String url) throws MalformedURLException {
        return new HttpClient(url);
    }

}
