package com.melnenix.echos.agent.web;

/**
 * Address and name of the agent's host, shown on the agent's pages.
 */
public class HostInfo {

  private String hostAddress;
  private String hostName;

  public String getHostAddress() {
    return hostAddress;
  }

  public void setHostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }
}
