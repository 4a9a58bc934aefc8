package com.melnenix.echos.server.client;

import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.GetAttachmentResponse;

/**
 * Client of the EchOS server's gateway, used by the agent.
 */
public class EchosServerGatewayClient {

	private EchosServerGateway gateway;

	public void setGateway(EchosServerGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * @param attachmentId id of an attachment of a module
	 * @return the attachment's data
	 */
	public byte[] getAttachment(String attachmentId) {
		GetAttachment request = new GetAttachment();
		request.setAttachmentId(attachmentId);

		GetAttachmentResponse response = gateway.getAttachment(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response.getData();
	}
}
