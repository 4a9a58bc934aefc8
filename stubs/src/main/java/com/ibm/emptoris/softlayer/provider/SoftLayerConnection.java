/*
 * Stand-in for the connection of the IBM Emptoris SoftLayer client, which is not available. It
 * carries the API user and key and sends the services' requests to SoftLayer's REST API; SoftLayer
 * cannot be reached from here, so every request fails with "SoftLayer is not reachable".
 * SoftLayerPreviewConnection records a request instead of sending it.
 */
package com.ibm.emptoris.softlayer.provider;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

public class SoftLayerConnection {

    private static final Logger logger = Logger.getLogger(SoftLayerConnection.class);

    /** the base URL of SoftLayer's REST API */
    public static final String API_URL = "https://api.softlayer.com/rest/v3/";

    private final String apiUser;

    private final String apiKey;

    private boolean debug;

    SoftLayerConnection(String apiUser, String apiKey) {
        this.apiUser = apiUser;
        this.apiKey = apiKey;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sends a request of the REST API.
     *
     * @param method the HTTP method
     * @param url the URL of the service's method (with the object mask and result limit)
     * @param data the JSON body, or null
     */
    public void send(String method, URL url, String data) throws IOException {
        if (debug) {
            logger.debug("SoftLayer request of " + apiUser + ": " + method + " " + url + (data != null ? "\n" + data : ""));
        }
        throw new IOException("SoftLayer is not reachable: " + method + " " + url);
    }
}
