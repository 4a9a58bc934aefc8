/*
 * Holds the connection details of one host as plain strings: address, port, administrative user
 * and password, and OS family, each null until set.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

public class HostData {

    /**
     * Every field starts null, and no setter checks its argument, so null or empty values pass
     * through unchanged.
     */
    private String hostIpAddress = null; 
    /**
     * Kept as text, so no numeric range is checked here.
     */
    private String port = null;
    private String administrativeUser = null;
    private String administrativeUserPassword = null;
    private String osFamily = null;
    
    public HostData () {}
    
    /**
     * Meant for subclasses; the argument order puts osFamily first, unlike the field order, so
     * positional calls must follow it.
     */
    protected HostData ( String osFamily, String hostIpAddress, String port, String adminUser, String adminPassword ) {
        this.osFamily = osFamily;
        this.hostIpAddress = hostIpAddress;
        this.port = port;
        this.administrativeUser = adminUser;
        this.administrativeUserPassword = adminPassword;
    }

    public String getHostIpAddress() {
        return hostIpAddress;
    }

    public void setHostIpAddress(String hostIpAddress) {
        this.hostIpAddress = hostIpAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAdministrativeUser() {
        return administrativeUser;
    }

    public void setAdministrativeUser(String administrativeUser) {
        this.administrativeUser = administrativeUser;
    }

    public String getAdministrativeUserPassword() {
        return administrativeUserPassword;
    }

    public void setAdministrativeUserPassword(String administrativeUserPassword) {
        this.administrativeUserPassword = administrativeUserPassword;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }
    
    
    
}
