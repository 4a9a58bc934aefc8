/*
 * Stand-in for the connection factory of the IBM Emptoris SoftLayer client, which is not
 * available: connections of an API user and key, either to SoftLayer (which cannot be reached
 * from here) or a preview connection that only records requests.
 */
package com.ibm.emptoris.softlayer.provider;

public class SoftLayerConnectionFactory {

    private final String apiUser;

    private final String apiKey;

    public SoftLayerConnectionFactory(String apiUser, String apiKey) {
        this.apiUser = apiUser;
        this.apiKey = apiKey;
    }

    public SoftLayerConnection getConnection() {
        return new SoftLayerConnection(apiUser, apiKey);
    }

    public SoftLayerPreviewConnection getPreviewConnection() {
        return new SoftLayerPreviewConnection(apiUser, apiKey);
    }
}
