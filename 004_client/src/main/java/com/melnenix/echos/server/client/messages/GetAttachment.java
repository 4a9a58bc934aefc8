package com.melnenix.echos.server.client.messages;

/**
 * Asks the EchOS server for an attachment of a module.
 */
public class GetAttachment extends EchosServerGatewayRequest {

	private String attachmentId;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	@Override
	public String toString() {
		return "GetAttachment [attachmentId=" + attachmentId + ", toString()=" + super.toString() + "]";
	}
}
