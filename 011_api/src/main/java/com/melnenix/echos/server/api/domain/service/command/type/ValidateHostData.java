/*
 * Holds the connection data for one host to be validated: address, admin user and password, OS
 * family and port, all kept as strings.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

/**
 * Access data for a host to validate.
 * 
 * 
 */
public class ValidateHostData {

    /**
     * Every field is null until set; ValidateHostsCmd rejects an entry whose address is still
     * null.
     */
    private String hostIpAddress;
    private String administrativeUser;
    private String administrativeUserPassword;
    private String osFamily;
    /**
     * Stored as text, so no numeric range is checked here.
     */
    private String port;

    public String getHostIpAddress() {
        return hostIpAddress;
    }
    public void setHostIpAddress(String hostIpAddress) {
        this.hostIpAddress = hostIpAddress;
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
    public String getPort() {
        return port;
    }
    public void setPort(String port) {
        this.port = port;
    }

    
}
