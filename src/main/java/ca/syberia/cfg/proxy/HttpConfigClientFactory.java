package ca.syberia.cfg.proxy;

import ca.syberia.web.RdfHttpClient;

import java.net.MalformedURLException;

/**
 * Factory to create RdfHttpClients
 */
public interface HttpConfigClientFactory {

    /**
     * Get a ready-to-use client for the given URL
     * @param name the English name of the remote system
     * @param url the url to get it for.
     * @return a valid client
     * @throws MalformedURLException on bad parameter
     */
    public RdfHttpClient getClient(String name, String url) throws MalformedURLException;

}
