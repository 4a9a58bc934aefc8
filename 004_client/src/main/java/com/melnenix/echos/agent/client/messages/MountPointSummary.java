package com.melnenix.echos.agent.client.messages;

/**
 * A mount point of the host, in a GetHostConfigurationResponse.
 */
public class MountPointSummary {
}
