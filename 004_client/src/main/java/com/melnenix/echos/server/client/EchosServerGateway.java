package com.melnenix.echos.server.client;

import com.melnenix.echos.server.client.messages.GetApplianceConfiguration;
import com.melnenix.echos.server.client.messages.GetApplianceConfigurationResponse;
import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.GetAttachmentResponse;

/**
 * The EchOS server's gateway: what an agent asks of the server.
 */
public interface EchosServerGateway {

    public GetApplianceConfigurationResponse getApplianceConfiguration(GetApplianceConfiguration request);

    public GetAttachmentResponse getAttachment(GetAttachment request);

}
