/*
 * Keeps the default factory's retry and RDF wrapping but swaps the innermost transport for an
 * ApolloHttpClient built on the same URL.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.web.ApolloHttpClient;
import ca.syberia.web.GenericHttpClient;

import java.net.MalformedURLException;

public class HttpConfigApolloClientFactory extends HttpConfigDefaultClientFactory {

    /** (non-Javadoc)
     * @see ca.syberia.cfg.proxy.HttpConfigDefaultClientFactory#getBaseClient(java.lang.String)
     */
    @Override
    protected GenericHttpClient getBaseClient(String url) throws MalformedURLException {
        return new ApolloHttpClient(url);
    }
}
