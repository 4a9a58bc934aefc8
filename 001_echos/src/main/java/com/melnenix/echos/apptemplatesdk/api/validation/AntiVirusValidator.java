package com.melnenix.echos.apptemplatesdk.api.validation;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks from a host that the antivirus server its modules use accepts connections at its host
 * and port, within the timeout.
 */
public class AntiVirusValidator extends ServerServiceValidator {

    private String antiVirusProviderName;

    public void setAntiVirusProviderName(String antiVirusProviderName) {
        this.antiVirusProviderName = antiVirusProviderName;
    }

    @Override
    protected void doValidate() throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(getHost(), getPort()), getTimeout());
        } catch (Exception e) {
            throw new Exception("Could not connect to antivirus server " + (antiVirusProviderName != null
                    ? antiVirusProviderName + " " : "") + "at [" + getHost() + "&#58;" + getPort() + "].", e);
        } finally {
            socket.close();
        }
    }
}
