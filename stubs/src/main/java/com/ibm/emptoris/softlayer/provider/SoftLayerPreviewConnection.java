/*
 * Stand-in for the preview connection of the IBM Emptoris SoftLayer client, which is not
 * available: it sends nothing to SoftLayer and records the last request (method, URL, JSON data)
 * for the caller to show.
 */
package com.ibm.emptoris.softlayer.provider;

import java.net.URL;

public class SoftLayerPreviewConnection extends SoftLayerConnection {

    private String lastMethod;

    private URL lastURL;

    private String lastData;

    SoftLayerPreviewConnection(String apiUser, String apiKey) {
        super(apiUser, apiKey);
    }

    @Override
    public void send(String method, URL url, String data) {
        lastMethod = method;
        lastURL = url;
        lastData = data;
    }

    public String getLastMethod() {
        return lastMethod;
    }

    public URL getLastURL() {
        return lastURL;
    }

    public String getLastData() {
        return lastData;
    }
}
