package com.melnenix.echos.server.api.domain.service.host;

/**
 * Gives the IP address a host configuration of an appliance is preset to, if any.
 */
public interface DefaultHostIpAddressProvider {

    String getIpAddressForHostConfiguration(String hostConfigurationName);
}
