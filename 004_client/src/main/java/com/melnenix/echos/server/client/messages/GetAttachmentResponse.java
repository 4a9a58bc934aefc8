package com.melnenix.echos.server.client.messages;

/**
 * Response to GetAttachment: the attachment's data.
 */
public class GetAttachmentResponse extends EchosServerGatewayResponse {

	private String attachmentId;

	private byte[] data;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
