/*
 * Owns the single vCenter ServiceInstance. Properties are given at construction, connect() opens
 * the session, getConnection() hands it to the services, and disconnect() logs it out.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.CannotGetVirtualizationInfrastructureConnection;
import com.melnenix.echos.virtualization.api.ConnectionProperties;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

import org.apache.log4j.Logger;

class ConnectionManager {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class);
    private ConnectionProperties connProps;
    private ServiceInstance connection;

    ConnectionManager(ConnectionProperties props) {
        // A null props is kept as null, which makes connect() fail with
        // CannotGetVirtualizationInfrastructureConnection.
        this.connProps = props != null ? props.copy() : null;
    }

    public void connect() {
        connection = createConnection();
    }

    /**
     * Logs out but keeps the reference, so getConnection() still returns the logged-out instance
     * afterwards.
     */
    public void disconnect() {
        if (connection != null && connection.getServerConnection() != null) {
            connection.getServerConnection().logout();
        }
    }

    public ServiceInstance getConnection() {
        return connection;
    }

    private ServiceInstance createConnection() {

        ServiceInstance si = null;

        if (connProps == null) {
            throw new CannotGetVirtualizationInfrastructureConnection("Missing connection properties");
        }

        // Any failure, including a malformed URL, is logged and rethrown as
        // CannotGetVirtualizationInfrastructureConnection with the cause attached.
        try {
            si = new ServiceInstance(new URL(connProps.getUrl()), connProps.getUser(), connProps.getPassword(), false);
        } catch (Exception e) {
            logger.error("Failed to connect: ", e);
            logger.error("Connectino properties: " + connProps);
            throw new CannotGetVirtualizationInfrastructureConnection("Failed to connect.", e);
        }

        return si;
    }
}
